package com.symedex.avea.ble;

class FirmwareImage
{
	final FirmwareUpdater controller;

	byte[] header;
	byte[] signature;
	byte[] wordCount;
	byte[] pageCount;
	boolean bankA;
	byte[][] blocks;

	FirmwareImage(final FirmwareUpdater controller) {
		this.controller = controller;
	}

	public int getWordCount() {
		// Little-endian: bytes {0x34, 0x12} give 0x1234, which is 4660. Needs at least two bytes.
		return (wordCount[1] & 0xff) << 8 | wordCount[0] & 0xff;
	}

	public void splitIntoBlocks(byte[] data, int offset, int length)
	{
		final int blockSize = 16;
		final int indexSize = 2;

		// Rounds up, so 35 bytes give three blocks of 16, 16 and 3 bytes.
		int blockCount = length / blockSize;

		if (length % blockSize > 0)
			blockCount++;

		blocks = new byte[blockCount][];

		for (int blockIndex=0; blockIndex<blockCount; blockIndex++)
		{
			int start = offset + (blockIndex*blockSize);
			int copySize = blockSize;

			if (start + copySize > offset+length)
				copySize = offset+length - start;

			// include space for two index bytes:
			// first byte of block contains the least significant byte of the block index
			// second byte of the block contains the most significant byte of the block index
			byte[] block = new byte[copySize + indexSize];

			// Block 300 (0x12C) gets the prefix {0x2C, 0x01}. Indexes above 65535 wrap.
			block[1] = (byte)((blockIndex >> 8) & 0xff); // MSB (most significant byte)
			block[0] = (byte)(blockIndex & 0xff); // LSB (least significant byte)

			System.arraycopy(data, start, block, indexSize, copySize);
			blocks[blockIndex] = block;
		}
	}

	public int getByteLength() {
		// Four bytes per word, so 4660 words give 18640 bytes.
		return getWordCount() * 4;
	}

	public int getPageCount() {
		return (pageCount[1] & 0xff) << 8 | pageCount[0] & 0xff;
	}

	public int getHalfPageCount() {
		return getPageCount() / 2;
	}

	public void buildHeader()
	{
		// Layout is page count (2), word count (2), signature (4), then four fixed bytes. All
		// three fields must be set first, and getHeader returns null until this runs.
		header = new byte[12];
		System.arraycopy(pageCount, 0, header, 0, 2);
		System.arraycopy(wordCount, 0, header, 2, 2);
		System.arraycopy(signature, 0, header, 4, 4);
		System.arraycopy(new byte[]{12, 0, 0x0f, 0}, 0, header, 8, 4);
	}

	public byte[] getHeader() {
		return header;
	}
}
