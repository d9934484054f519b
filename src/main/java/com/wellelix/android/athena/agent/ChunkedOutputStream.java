/*
 * Stores written bytes in a singly linked list of chunks instead of one growing array, so growth
 * never copies earlier data. Each new chunk is double the previous size, starting at 1024 and
 * capped at 65536. Writes always append at tail through ensureCapacity, and length tracks the
 * total. Readers from newInputStream walk the same chunks from head, each with its own position,
 * and writeTo copies every chunk to another stream and then flushes it. All access to chunks,
 * counts and length goes through the single lock object, which the inner reader shares with the
 * write methods.
 */
package com.wellelix.android.athena.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//----------------------------------------------------------------------------
//
//	ChunkedOutputStream -- This class can be used in place of
//			ByteArrayOutputStream to store an output stream in a
//			linked list of byte arrays.
//			Use newInputStream if you want to get an input stream.
//
//----------------------------------------------------------------------------
final public class ChunkedOutputStream extends OutputStream
	{
	//
	//	Data
	//
	final private Object lock					= new Object();
	/**
	 * First chunk of the list; null until the first byte is written, and never changed after that
	 * because ensureCapacity sets it only while tail is null.
	 */
	private Chunk head							= null;
	/**
	 * Last chunk, the only one that receives writes; every chunk before it is completely full.
	 */
	private Chunk tail							= null;
	/**
	 * Kept equal to the sum of every chunk's count, updated only while holding lock.
	 */
	private int length							= 0;

	//
	//	Chunk -- Private class used to implement chunks of data.
	//
	static private final class Chunk
		{
		/**
		 * Backing array whose length is the chunk capacity: 1024 for the first chunk, doubling up
		 * to 65536.
		 */
		public byte[]	data		= null;
		/**
		 * Number of valid bytes at the front of data; readers treat count, not data.length, as the
		 * end of the chunk.
		 */
		public int		count					= 0;
    /**
     * Set once, when ensureCapacity appends a new tail after this chunk fills.
     */
    public Chunk next = null;

		//	Constructor
		public Chunk(int size)
			{ data = new byte[size]; }

		} // End class Chunk


	//
	//	ChunkReader -- Inner class that lets us get an InputStream
	//								for our data.
	//
	private final class ChunkReader extends InputStream
    {
		//	Data
    private Chunk chunk = null;
    /**
     * Position within chunk; -1 means reading has not started, so the first read attaches to head,
     * which may still be null when the reader is created.
     */
    private int offset = -1;

		// Constructor
		public ChunkReader() { }

		//	read
		// @see java.io.InputStream#read()
		public int read()
      {
			// Reads hold the stream's lock so a concurrent write cannot change a chunk's count or
			// links in the middle of a read.
			synchronized (lock)
        {
			  // If we have not started reading yet, start at the head.
				if (chunk==null && offset<0 && head!=null)
          {	chunk = head; offset = 0; }

				// If the chunk offset is at the end, move to the next chunk.
				if (chunk != null && offset==chunk.count)
          { chunk = chunk.next; offset = 0; }

        // If we have a chunk, return the next byte as a value from 0 to 255
				return (chunk==null || offset==chunk.count ?
						-1 : chunk.data[offset++] & 0xff);
        } // End sync
      } // End read()

		//	read
		//	returns the number of bytes read
		// @see java.io.InputStream#read(byte[], int, int)
		public int read(byte[] b, int off, int len)
      {
			// If the target is no good throw error
			if (b == null)
				throw new NullPointerException();
			// If the index or length is no good throw error
			else if (off<0 || len<0 || off+len>b.length)
				throw new IndexOutOfBoundsException();

			// Initialize variables
			int n=0;

			// Lock access to chunks
        synchronized (lock)
        {
          // While we need to read bytes
          while (len > 0)
          {
            // If we have not started reading yet, start at the head.
            if (chunk==null && offset<0 && head!=null)
              { chunk = head; offset = 0; }

            // If the chunk offset is at the end, move to the next chunk.
            if (chunk != null && offset==chunk.count)
              { chunk = chunk.next; offset = 0; }

            // If we have a chunk
            if (!(chunk==null || offset==chunk.count))
            {
              // Copy bytes from this chunk
              int rem = chunk.count - offset;
              // Copy the smaller of what remains in this chunk and what the caller still wants;
              // e.g. 300 left with 1000 requested copies 300, and the next pass moves to the
              // following chunk.
              int count = len > rem ? rem : len;
              // copy data from one byte array to another
              System.arraycopy(chunk.data, offset, b, off, count);
              // The chunk position and the caller's buffer offset advance together so the next
              // pass resumes exactly where this copy stopped.
              offset += count;
              n += count;
              off += count;
              len -= count;
            }
            else
            {
          		//	Nothing read means the end of the stream
          		if (n==0) n=-1;
          		// Returns -1 only when nothing was copied; a request with len 0 skips the loop and
          		// returns 0. After the reader passes the last written byte, chunk becomes null
          		// with offset 0. The start condition then never matches again, so this reader
          		// keeps reporting end of stream even if more is written later; a new reader from
          		// newInputStream starts again at head.
          		break;
          		} // No more data in array
          } // next
          } // End sync

        // return how many bytes we read.
        return n;

		  } // End read()
    } // End class ChunkReader


	//
	//	Constructor
	//
	public ChunkedOutputStream()
	  {
		}

	//	getSize
	/**
	Returns the size of the current data.
	*/
	public int getSize()
	  { synchronized (lock) { return length; } }

	//	newInputStream
	/**
	Creates a new input stream for the data.
	*/
	public InputStream newInputStream()
	  { return new ChunkReader(); }

	/**
	 * Same as newInputStream: each call returns an independent reader positioned before head, so
	 * several readers can traverse the data separately.
	 */
	public InputStream getInputStream()
	  { return newInputStream(); }

	//
	//	write
	//	@see java.io.OutputStream#write(int)
	//
	public void write(int b)
	  {
		// lock access to chunks
		synchronized (lock)
		  {
			// If the tail is not usable, grow the list with another chunk.
			ensureCapacity();
			// Get the tail, set the next byte and bump the count.
			tail.data[tail.count] = (byte)b;
			// ensureCapacity has just guaranteed a free slot in tail, so this index is in range;
			// only the low eight bits of b were stored.
			tail.count++;
			// Bump the total length.
			length++;
		  } // End sync
	  } // End write


	//
	//	write
	//	@see java.io.OutputStream#write(byte[])
	//
	public void write(byte[] b)
	  {
		// If no array was passed in
		if (b == null)
			throw new NullPointerException();

		//	Write the data
		write(b, 0, b.length);

	  } // End write


	//
	//	write
	//	@see java.io.OutputStream#write(byte[], int, int)
	//
	public void write(byte[] b, int off, int len)
	  {
		// If no array was passed in
		if (b == null)
			throw new NullPointerException();
		// If the indexes or lengths were a problem
		else if (off<0 || len<0 || off+len>b.length)
			throw new IndexOutOfBoundsException();

		// lock access to chunks
		synchronized (lock)
		  {
			// While there is more data to add
			while (len > 0)
				{
				// If the tail is not usable, grow the list with another chunk.
				ensureCapacity();
				// Add bytes to this chunk
				int rem = tail.data.length - tail.count;
				// Fill the tail only up to its capacity; e.g. writing 5000 bytes into an empty
				// stream fills chunks of 1024 and 2048, then puts the remaining 1928 into a
				// 4096-byte chunk.
				int count = len > rem ? rem : len;
				// copy data from one byte array to another
				System.arraycopy(b, off, tail.data, tail.count, count);
				// Add to this chunk's count
				tail.count += count;
				// Add to the global length
				length += count;
				// Bump the offset in the user's buffer
				off += count;
				// Decrement the length left to write
				len -= count;
				} // Next chunk
		  } // End sync

	  } // End write


	//	writeTo
	/**
	Writes the current data to the specified output stream.
	*/
	public void writeTo(OutputStream out) throws IOException
	  {
		// If no stream was passed in
		if (out == null)
			throw new NullPointerException();

		// lock access to chunks
		synchronized (lock)
		  {
			// Start at head
			Chunk chunk = head;
			// While we have a chunk
			while (chunk != null && chunk.count> 0)
				{
				// Write it out
				out.write(chunk.data, 0, chunk.count);
				// next chunk
				chunk = chunk.next;
				}

			//	Flush the buffer if possible.
			out.flush();

		  } // End sync
	  } // End writeTo


	//	ensureCapacity
	/**
	Ensures we can write another byte to the array.
	We will add a new chunk if we are at the end of the list.
	We will allocate a chunk that is twice as large as
	the current tail.
	We will limit our size to 64k.
	*/
	private void ensureCapacity()
	  {
		//	If we are out of room in the tail
		if (tail == null || tail.count == tail.data.length)
		  {
			//	Allocate at double the current size
			int size = tail == null ? 1024 : tail.data.length*2;
			//	Don't take too much
			if (size > 65536) size = 65536;
			//	Create a new chunk
			Chunk chunk = new Chunk(size);
			//	If there is no tail yet
			if (tail==null)
				//	Set to head.
				head = chunk;
			else
				//	append to tail.
				tail.next = chunk;
			//	Re-set the tail
			tail = chunk;
		  }
	  } // End ensureCapacity


  } // End class ChunkedOutputStream
