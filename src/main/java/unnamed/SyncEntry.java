package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class SyncEntry {
	public final byte[] data;
	public final String[] keys;

	public SyncEntry(CachedRecord record) throws IOException {

		this.keys = record.keys;

		ByteArrayOutputStream baos = null;
		DataOutputStream out = null;

		try {
			baos = new ByteArrayOutputStream(200);
			out = new DataOutputStream(baos);

			// name
			AppUtils.writeNullableUTF(record.key, out);

			// phone
			AppUtils.writeNullableUTF(record.getTitle(), out);

			// status bytes, one per key
			byte[] bs = record.statuses;

			out.write(bs.length);

			for(int i = 0; i < bs.length; i++)
				out.write(bs[i]);


			// flush
			out.flush();
			baos.flush();

			this.data = baos.toByteArray();

		} finally {
			AppUtils.closeOutput(out);
			AppUtils.closeOutput(baos);
		}
	}

	public final Callback2 getEntry(String jkey) throws IOException {

		int match;
		for(match = 0; match < this.keys.length; match++) {
			if (!AppUtils.stringsDiffer(this.keys[match], jkey))
				break;
		}

		if (match >= this.keys.length)
			return null;

		ByteArrayInputStream bais = null;
		DataInputStream in = null;

		try {
			bais = new ByteArrayInputStream(this.data);
			in = new DataInputStream(bais);

			String name = AppUtils.readNullableUTF(in);
			String phone = AppUtils.readNullableUTF(in);

			byte status2 = -1;

			byte length = in.readByte();

			for (int i = 0; i < length; ++i) {

				byte b = in.readByte();
				if (match == i)
					status2 = b;
			}

            RecordSlot info = new RecordSlot(name, match);
			return new Callback2(info, status2, phone);

		} finally {
			AppUtils.closeInput(in);
			AppUtils.closeInput(bais);
		}
	}
}
