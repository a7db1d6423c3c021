package com.jalnetra.photo.data.similarity

/**
 * MAX_PHASH_DISTANCE is an upper bound on Hamming distance. The other thresholds are lower bounds.
 */
object SimilarityConfig {
    /** 特征算法版本。 */
    const val ALGORITHM_VERSION = 10

    // 比较判定版本，独立于特征算法版本。
    const val COMPARISON_VERSION = 15

    /** 感知哈希候选的最大汉明距离。 */
    const val MAX_PHASH_DISTANCE = 10

    /** 局部区域比较的最小重叠比例。 */
    const val MIN_OVERLAP_RATIO = 0.7
    /** 局部 SSIM 下限。 */
    const val MIN_SSIM = 0.8
    /** 最小内点比例。 */
    const val MIN_INLIER_RATIO = 0.65
    /** 块取色 Pearson 相关下限。 */
    const val MIN_COLOR_CORRELATION = 0.8
    /** 最少 ORB 匹配数。 */
    const val MIN_ORB_MATCHES = 30

}
