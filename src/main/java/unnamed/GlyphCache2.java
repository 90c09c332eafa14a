/*
 * Maps characters to glyph indices spread over fixed blocks of 256, where an index is ch - 57345.
 * It also holds the glyph pixel cache behind a weak reference and limits how many blocks' fallback
 * images stay loaded. BatchLoader depends on indexOf2 and blockAt to group characters into blocks,
 * and on getCache to store their pixels.
 */
package unnamed;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

public final class GlyphCache2 {

	public final GlyphBlock[] blocks;
	public final int cellSize;
	public final int depth;
	public final int blockSize;

	/**
	 * Keeps loaded fallback images ordered from least to most recently kept.
	 */
	private final Vector recent;
	private WeakReference cacheRef;

	public GlyphCache2(GlyphBlock[] blocks, int dim, int perRound, int bufferRounds) {
		this.cacheRef = null;
		this.blocks = blocks;
		this.recent = new Vector(14);
		this.cellSize = 16;
		this.depth = 2;
		this.blockSize = 256;
	}

	public final int indexOf2(char ch) {
		int i = ch - 1 - 57344;

		GlyphBlock block;
		if ((block = blockAt(i)) == null) {
			return -1;
		} else if (ch >= '\uec01' && ch < '\ued69') {
			// Characters in this range fall back to a compact table index
			// when their own block has no data loaded.
			char code;
			if (ch < '\uec67') {
				code = "\u4144\u4145\u4146\u4147\u4149\u414c\u414d\u414f\u4152\u4153\u4154\u4155\u4157\u415a\u4241\u4242\u4244\u4245\u4246\u4247\u4248\u4249\u424a\u424d\u424e\u424f\u4252\u4253\u4254\u4257\u4259\u425a\u4341\u4344\u4346\u4347\u4348\u4349\u434b\u434c\u434d\u434f\u4352\u4355\u4356\u4357\u4359\u435a\u444a\u444b\u444d\u444f\u445a\u4543\u4545\u4547\u4552\u4554\u4649\u464a\u464f\u4741\u4744\u4745\u4746\u4748\u4749\u474d\u474e\u4750\u4751\u4752\u4754\u4755\u4757\u4759\u484b\u484e\u4852\u4854\u4855\u4944\u4945\u494c\u494e\u4951\u4952\u4953\u4a4d\u4a4f\u4b45\u4b47\u4b48\u4b49\u4b4d\u4b4e\u4b50\u4b57\u4b59\u4b5a\u5457\u5845"
					.charAt(ch - 60417);
			} else if (ch < '\ued01') {
				return i;
			} else {
				code = "\u4c41\u4c42\u4c43\u4c49\u4c4b\u4c52\u4c53\u4c54\u4c55\u4c56\u4c59\u4d41\u4d44\u4d45\u4d47\u4d4b\u4d4c\u4d4d\u4d4e\u4d4f\u4d50\u4d51\u4d52\u4d53\u4d54\u4d56\u4d57\u4d58\u4d59\u4d5a\u4e41\u4e43\u4e45\u4e47\u4e49\u4e4c\u4e4f\u4e50\u4e55\u4e5a\u4f4d\u5041\u5045\u5047\u5048\u504b\u504c\u5052\u5053\u5054\u5057\u5059\u5141\u5245\u524f\u5253\u5257\u5341\u5342\u5343\u5344\u5345\u5347\u5349\u534b\u534c\u534d\u534e\u534f\u5352\u5353\u5354\u5356\u5358\u5359\u535a\u5443\u5446\u5447\u5448\u544a\u544c\u544d\u544e\u544f\u5452\u5454\u5456\u545a\u5541\u5547\u5559\u555a\u5643\u5645\u5647\u5649\u564e\u5655\u5753\u5945\u5a41\u5a4d\u5a57"
					.charAt(ch - 60673);
			}
			try {
				if (block.ensureLoaded())
					return i;
			} catch (Throwable t) {
				if (t instanceof IOException) {
					AppUtils.logEntry(
						-4387041566769827044L,
						new Object[] {
							new StringBuffer().append(block.archiveName).toString(),
							t
						}
					);
				} else {
					AppUtils.logEntry(
						-4094483229844470994L,
						new Object[] {
							new StringBuffer().append(block.archiveName).toString(),
							t
						}
					);
				}
				return -1;
			}
			int pos;
			if ((pos = "\u494e\u4d58\u4252\u5341\u5a41\u4152\u4e4c\u5452\u4d59\u5645\u434f\u434c\u484b\u4e47\u4348\u494c\u5448\u5347\u4145\u5457\u4547\u4341\u4944\u4154\u4155\u4241\u4245\u4349\u434d\u4352\u445a\u4543\u4748\u4752\u484e\u4852\u4952\u4a4f\u4b5a\u4c42\u5045\u5054\u5359\u5541\u5559\u5845"
					.indexOf(code)) == -1)
				return -1;
			return pos + 60417 - 1 - 57344;
		} else {
			return i;
		}
	}

	/**
	 * Needs the explicit idx < 0 test because -1 / 256 is 0 in Java, which would otherwise return
	 * blocks[0].
	 */
	public final GlyphBlock blockAt(int idx) {
		int i = idx / blockSize;
		if (idx < 0 || i >= blocks.length)
			return null;
		return blocks[i];
	}

	public final AppState getCache() {
		// Returns null before createCache is called or after the AppState has been collected.
		return cacheRef == null ? null : (AppState) cacheRef.get();
	}

	public final AppState createCache() {
		AppState cache = new AppState();
		cacheRef = new WeakReference(cache);
		return cache;
	}

	/**
	 * If keep is already loaded, it only moves to the most-recent end. Otherwise the loaded
	 * fallback images are collected, and while six or more remain, the oldest recent entries are
	 * released first, then those of the highest blocks. This leaves at most five before keep is
	 * recorded as most recent.
	 */
	public final void trimCache(ImageSprite keep) {
		if (keep.isLoaded()) {
			recent.removeElement(keep);
			recent.addElement(keep);
			return;
		}
		Vector seen = new Vector(blocks.length);
		for (int i = 0; i < blocks.length; i++) {
			ImageSprite fallback;
			if ((fallback = (blocks[i]).getFallbackImage()) !=
					null && fallback.isLoaded()) {
				seen.addElement(fallback);
			}
		}
		while (seen.size() >= 6 && recent.size() != 0) {
			ImageSprite front = (ImageSprite)
				recent.elementAt(0);
			recent.removeElementAt(0);
			seen.removeElement(front);
			if (front.isLoaded()) {
				AppUtils.logEntry(2855453225267577375L, new Object[] { new StringBuffer().append(front.path).toString() });
				front.removeOwners();
			}
		}
		while (seen.size() >= 6) {
			int back = seen.size() - 1;
			ImageSprite last = (ImageSprite) seen.elementAt(back);
			seen.removeElementAt(back);
			if (last.isLoaded()) {
				AppUtils.logEntry(2855453225267577375L, new Object[] { new StringBuffer().append(last.path).toString() });
				last.removeOwners();
			}
		}
		recent.removeElement(keep);
		recent.addElement(keep);
	}
}
