package unnamed;

/** The decompressing side of a BufferedStream. */
interface InputSource {
	/**
	 * Decompresses from the stream's input into its output.
	 *
	 * @param flush the flush mode
	 * @return a zlib status code
	 */
	int pending(int flush);
}
