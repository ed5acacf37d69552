package com.sybetor.xmeeting;

/*
 * 远端收听抖动缓冲区状态数据
 * 
 * 
 */
class JBState {
	/** 缓冲区当前音画包数量 */
	int size;
	/** 单包的音画数据大小(单位:字节) */
	int frame_size;
	/** 当前抖动缓冲区的阈值(量) */
	int prefetch;
	/** 丢包数量 */
	int lost;
	/** 当次丢包的数量 */
	int discard;
	/** 当缓冲区达到阈值后,空了(不满)的次数(净空点) */
	int empty;
	/** 播放全是预备包的次数(burst) */
	int burst;
	/** 统计时间范围内,平均播放时间,单位:ms */
	int avg_delay;
	/** 统计时间范围内,最小播放时间,单位:ms */
	int min_delay;
	/** 统计时间范围内,最大播放时间,单位:ms */
	int max_delay;
	/** 统计时间范围内,平均播放预备包时间,单位:ms */
	int avg_burst;
	/** 抖动缓冲区的最大深度 */
	int max_prefetch;
	/** 抖动缓冲区的最小深度 */
	int min_prefetch;
	/** 抖动缓冲区的时差抖动量 */
	int dev_delay;
}
