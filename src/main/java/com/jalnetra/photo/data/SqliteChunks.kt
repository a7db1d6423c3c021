package com.jalnetra.photo.data

/**
 * 按 SQLite 单条语句绑定参数上限分块的统一入口，两种语境各有分块大小：
 *
 *  - [SINGLE_BIND]：单条 IN(?,?,...) 的批大小。
 *  - [DOUBLE_BIND]：每条记录绑定两个变量的 OR 拼接的批大小。
 */
object SqliteChunks {

    /** 单参 IN 子句的最大批量。 */
    const val SINGLE_BIND = 400

    /** 每条记录两个变量的 OR 拼接的最大批量。 */
    const val DOUBLE_BIND = 200

    /** 单参批量分块：每块上限 [SINGLE_BIND] item。 */
    fun <T> single(items: List<T>): List<List<T>> = items.chunked(SINGLE_BIND)

    /** 双参批量分块：每块上限 [DOUBLE_BIND] item。 */
    fun <T> doubleBind(items: List<T>): List<List<T>> = items.chunked(DOUBLE_BIND)
}
