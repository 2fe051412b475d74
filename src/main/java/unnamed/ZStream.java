/*
 * Holds the buffers, positions and counters of one compression or decompression run and passes the
 * work to a DeflateState or InflateState made by the matching init call. The caller fills
 * inBuffer, nextIn and availIn, and outBuffer, nextOut and availOut, then calls inflate or deflate
 * and finishes with the matching end call. Those calls return -2 when their state was never
 * initialised or has already ended. flushPending and readInput move bytes between the deflate
 * state and these buffers.
 */
package unnamed;

import multime.MultiME;

public final class ZStream
{
	static
	{
		MultiME.classLoaded("dt");
	}

	public ZStream()
	{
		checksum = new Checksum();
	}

	public final int initInflate(final boolean nowrap)
	{
		// Uses 15 window bits. nowrap passes a negative value, which in the zlib convention selects
		// a raw stream without header or checksum.
		return initInflateInternal(15, nowrap);
	}

	private int initInflateInternal(final int maxWbits, final boolean nowrap)
	{
		inflateState = new InflateState();
		return inflateState.init(this, nowrap ? (-maxWbits) : maxWbits);
	}

	public final int inflate(final int flush)
	{
		if (inflateState == null)
		{
			return -2;
		}
		else
		{
			return InflateState.inflate(this, flush);
		}
	}

	public final int endInflate()
	{
		if (inflateState == null)
		{
			return -2;
		}
		else
		{
			final int ret = inflateState.end(this);
			inflateState = null;
			return ret;
		}
	}

	public final int initDeflate(final int level, final boolean nowrap)
	{
		// Passes 9 as the bits value to DeflateState.init, negated when nowrap is set.
		return initDeflateInternal(level, 9, nowrap);
	}

	private int initDeflateInternal(final int level, final int bits, final boolean nowrap)
	{
		deflateState = new DeflateState();
		return deflateState.init(this, level, nowrap ? (-bits) : bits);
	}

	public final int deflate(final int flush)
	{
		if (deflateState == null)
		{
			return -2;
		}
		else
		{
			return deflateState.deflate(this, flush);
		}
	}

	public final int endDeflate()
	{
		if (deflateState == null)
		{
			return -2;
		}
		else
		{
			final int ret = deflateState.end();
			deflateState = null;
			return ret;
		}
	}

	/**
	 * Copies as much pending deflate output as availOut allows and advances the output position,
	 * totals and pending start; an emptied pending buffer restarts at 0. Needs an initialised
	 * deflate state.
	 */
	public final void flushPending()
	{
		int len = deflateState.pendingCount;

		if (len > availOut)
		{
			len = availOut;
		}

		if (len == 0)
		{
			return;
		}

		System.arraycopy(deflateState.pendingBuffer, deflateState.pendingStart, outBuffer, nextOut, len);

		nextOut += len;
		deflateState.pendingStart += len;
		totalOut += len;
		availOut -= len;
		deflateState.pendingCount -= len;

		if (deflateState.pendingCount == 0)
		{
			deflateState.pendingStart = 0;
		}
	}

	/**
	 * Copies up to len input bytes into buffer, advances nextIn and totalIn, and returns the
	 * count, or 0 when no input is left. It reads deflateState.noHeader, so deflate must be
	 * initialised.
	 */
	public final int readInput(final byte buffer[], final int start, int len)
	{
		int length = availIn;

		if (length > len)
		{
			length = len;
		}

		if (length == 0)
		{
			return 0;
		}

		availIn -= length;

		if (deflateState.noHeader == 0)
		{
			// The checksum over consumed input is only kept when noHeader is 0.
			adler = Checksum.update(adler, inBuffer, nextIn, length);
		}

		System.arraycopy(inBuffer, nextIn, buffer, start, length);

		nextIn += length;
		totalIn += length;
		return length;
	}

	/**
	 * Drops the buffer and checksum references; the inflate and deflate states are left as they
	 * are.
	 */
	public final void release()
	{
		inBuffer = null;
		outBuffer = null;
		msg = null;
		checksum = null;
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("dt");
	}

	public static void staticSuperCleaningRoutine()
	{
	}

	public byte inBuffer[];

	public int nextIn;

	public int availIn;

	public long totalIn;

	public byte outBuffer[];

	public int nextOut;

	public int availOut;

	public long totalOut;

	public String msg;

	public DeflateState deflateState;

	public InflateState inflateState;

	/**
	 * Running checksum that readInput updates.
	 */
	public long adler;

	public Checksum checksum;
}
