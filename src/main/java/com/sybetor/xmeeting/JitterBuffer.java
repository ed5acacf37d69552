/*
 * Stores incoming voice frames keyed by sequence number and releases them in sequence order once
 * enough are buffered. Put copies each frame in, and while not yet playing it moves the starting
 * point to the oldest frame seen. Get returns the frame at iNextSeq, counts or skips gaps, and
 * falls back to prefetching when the buffer runs dry. Sequence numbers wrap within 1..18000, and
 * every comparison goes through distance relative to iNextSeq. JitterBufferCreate must be called
 * before Put or Get; it also resets all statistics, which GetJitterBufferState copies out.
 */
package com.sybetor.xmeeting;

import java.util.HashMap;

/*
 * 远端语音的抖动缓冲区
 * 按序列号重排收到的语音包，攒够预取数量后按序输出；序列号在1..18000内循环
 * 接收线程放入、播放线程取出，方法都是同步的
 */
class JitterBuffer {

	/** 发送端的序列号范围: 1..SEQ_RANGE，之后回到1 */
	private static final int SEQ_RANGE = 18000;

	/** 单包最大字节数 */
	private int iMaxFrameBytes;
	/** 预取数量: 开始或放空后攒够这么多包才输出 */
	private int iPrefetch;
	/** 最多缓存的包数，超过时丢弃最早的 */
	private int iCapacity;
	/**
	 * Set by JitterBufferCreate and cleared by JitterBufferDestroy. Put and Get return -1 while it
	 * is false.
	 */
	private boolean bCreated = false;
	/** false: 预取中; true: 正在按序输出 */
	private boolean bPlaying = false;
	/** 下一个要输出的序列号 */
	private int iNextSeq;

	/** 序列号 -> 包 */
	private final HashMap<Integer, Frame> frames = new HashMap<Integer, Frame>();

	/**
	 * iLost counts expected frames missing at output. iDiscard counts late or duplicate frames and
	 * capacity evictions. iEmpty counts times playback ran dry. iBurst counts Get calls made while
	 * re-prefetching after at least one frame has played.
	 */
	private int iLost;
	private int iDiscard;
	private int iEmpty;
	private int iBurst;
	/**
	 * The delay of a frame is the milliseconds from Put to Get, summed here for the average.
	 */
	private long lDelaySum;
	private int iDelayCount;
	private int iMinDelay;
	private int iMaxDelay;

	private static class Frame {
		int seq;
		short size;
		byte[] data;
		long putTime;
	}

	/**
	 * Only records the frame size; the buffer stays unusable until JitterBufferCreate.
	 */
	public JitterBuffer(int maxFrameBytes) {
		iMaxFrameBytes = maxFrameBytes;
	}

	/**
	 * @param frameBytes 单包最大字节数
	 * @param prefetch 预取包数
	 * @return 0 成功，小于0 参数错误
	 */
	public synchronized int JitterBufferCreate(int frameBytes, int prefetch) {
		if (frameBytes <= 0 || prefetch <= 0) {
			return -1;
		}
		iMaxFrameBytes = frameBytes;
		iPrefetch = prefetch;
		// Capacity is five times the prefetch count but never below 50. Prefetch 4 gives 50;
		// prefetch 20 gives 100.
		iCapacity = Math.max(prefetch * 5, 50);
		frames.clear();
		bPlaying = false;
		iLost = 0;
		iDiscard = 0;
		iEmpty = 0;
		iBurst = 0;
		lDelaySum = 0;
		iDelayCount = 0;
		iMinDelay = 0;
		iMaxDelay = 0;
		bCreated = true;
		return 0;
	}

	/**
	 * @return 0 成功；-1 未创建；-2 参数错误；-3 迟到或重复的包(丢弃)
	 */
	public synchronized int PutIntoJitterBuffer(short sFrameSeq, short sFrameSize, byte[] bData) {
		if (!bCreated) {
			return -1;
		}
		// The short is widened to int, so negative values fail the 1..SEQ_RANGE check.
		int seq = sFrameSeq;
		if (seq < 1 || seq > SEQ_RANGE || sFrameSize < 0 || sFrameSize > iMaxFrameBytes
				|| bData == null || bData.length < sFrameSize) {
			return -2;
		}
		int dist = distance(seq);
		// While prefetching, the first frame, or one behind the current start, becomes the new
		// start. With start 10, frame 8 has distance -2 and resets iNextSeq to 8.
		if (!bPlaying && (frames.isEmpty() || dist < 0)) {
			// 预取阶段从收到的最早的包开始
			iNextSeq = seq;
			dist = 0;
		}
		// Once playing, a negative distance means the frame arrived after its turn had passed.
		if (dist < 0 || frames.containsKey(seq)) {
			iDiscard++;
			return -3;
		}
		Frame f = new Frame();
		f.seq = seq;
		f.size = sFrameSize;
		// The payload is copied, so the caller may reuse bData after the call.
		f.data = new byte[sFrameSize];
		System.arraycopy(bData, 0, f.data, 0, sFrameSize);
		f.putTime = System.currentTimeMillis();
		frames.put(seq, f);
		// Eviction picks the frame closest to iNextSeq, and output then resumes at the next
		// closest frame, skipping the gap.
		if (frames.size() > iCapacity) {
			// 满了丢弃最早的包，从剩下最早的包接着输出
			frames.remove(earliestSeq());
			iDiscard++;
			iNextSeq = earliestSeq();
		}
		return 0;
	}

	/**
	 * @return 0 缺包；1 正常包(填入frame)；2 预取中；3 缓冲区已空；小于0 失败
	 */
	public synchronized int GetFromJitterBuffer(AudioFrame frame) {
		if (!bCreated || frame == null) {
			return -1;
		}
		if (!bPlaying) {
			// Playback starts only once the map holds at least iPrefetch frames, beginning from
			// the earliest one.
			if (frames.size() < iPrefetch) {
				if (iDelayCount > 0) {
					iBurst++;
				}
				return 2;
			}
			bPlaying = true;
			iNextSeq = earliestSeq();
		}
		if (frames.isEmpty()) {
			// 放空了，重新预取
			iEmpty++;
			bPlaying = false;
			return 3;
		}
		Frame f = frames.remove(iNextSeq);
		if (f == null) {
			iLost++;
			// For a missing frame, say 100, the buffer jumps straight to the earliest held frame
			// (e.g. 102) when at least iPrefetch frames are waiting; otherwise it advances to 101
			// and waits.
			if (frames.size() >= iPrefetch) {
				// 缺包后已攒够包，直接跳到下一个收到的包
				iNextSeq = earliestSeq();
			} else {
				iNextSeq = next(iNextSeq);
			}
			return 0;
		}
		frame.sFrameSeq = (short) f.seq;
		frame.sFrameSize = f.size;
		// The copy is cut to the caller's array length; frame.data must already be allocated.
		System.arraycopy(f.data, 0, frame.data, 0, Math.min(f.size, frame.data.length));
		int delay = (int) (System.currentTimeMillis() - f.putTime);
		// The first delivered frame seeds the minimum, since iMinDelay starts at 0.
		if (iDelayCount == 0 || delay < iMinDelay) {
			iMinDelay = delay;
		}
		if (delay > iMaxDelay) {
			iMaxDelay = delay;
		}
		lDelaySum += delay;
		iDelayCount++;
		// Advancing from the delivered frame wraps 18000 back to 1.
		iNextSeq = next(f.seq);
		return 1;
	}

	public synchronized void GetJitterBufferState(JBState state) {
		if (state == null) {
			return;
		}
		state.size = frames.size();
		state.frame_size = iMaxFrameBytes;
		state.prefetch = iPrefetch;
		state.lost = iLost;
		state.discard = iDiscard;
		state.empty = iEmpty;
		state.burst = iBurst;
		// Integer average, and 0 before any frame has been delivered.
		state.avg_delay = iDelayCount == 0 ? 0 : (int) (lDelaySum / iDelayCount);
		state.min_delay = iMinDelay;
		state.max_delay = iMaxDelay;
		// The prefetch count is fixed, so the minimum and maximum report the same value.
		state.max_prefetch = iPrefetch;
		state.min_prefetch = iPrefetch;
	}

	public synchronized void JitterBufferDestroy() {
		frames.clear();
		bCreated = false;
		bPlaying = false;
	}

	/** seq相对iNextSeq的距离，超过半个范围的视为迟到(负数) */
	private int distance(int seq) {
		// The second modulo keeps the result non-negative, since Java's % can be negative. With
		// iNextSeq 17999 and seq 2, (2-17999)%18000 is -17997, plus 18000 gives 3.
		int d = ((seq - iNextSeq) % SEQ_RANGE + SEQ_RANGE) % SEQ_RANGE;
		// Anything 9000 or more ahead counts as behind. With iNextSeq 1, seq 10000 gives d 9999,
		// returned as -8001.
		return d < SEQ_RANGE / 2 ? d : d - SEQ_RANGE;
	}

	private static int next(int seq) {
		// Wraps 18000 to 1; any other value just increases by one, e.g. 5 becomes 6.
		return seq % SEQ_RANGE + 1;
	}

	/** 缓存中离iNextSeq最近的序列号，缓存不能为空 */
	private int earliestSeq() {
		// Picks the smallest distance, so a frame behind iNextSeq (negative) wins over frames
		// ahead; an empty map returns 0.
		int best = 0;
		int bestDist = Integer.MAX_VALUE;
		for (Integer seq : frames.keySet()) {
			int d = distance(seq);
			if (d < bestDist) {
				bestDist = d;
				best = seq;
			}
		}
		return best;
	}
}
