/*
 * Takes one batch of paths per call and passes it to the request builder. On rejection it halves
 * the window until a request succeeds or a single path is dropped as skipped.
 */
package com.jalnetra.photo.data

/**
 * 系统删除请求的分块队列：每次取一批交给系统建删除请求，被拒绝时二分缩窗，
 * 单条仍被拒绝则跳过，避免坏条目让循环卡死；剩余条目原样交回调用方下轮处理。
 */
object SystemDeleteQueue {

  /** 每批上限。 */
  const val BATCH_SIZE = 100

  /**
   * 从 [pending] 头部取一批删除，必要时二分削窗剔除坏条目；调用方用返回的剩余条目再调直到空。[request] 负责把窗口交给系统建删除请求，被坏条目拒绝时抛 IllegalArgumentException。
   */
  fun <T> next(
    pending: List<String>,
    limit: Int = BATCH_SIZE,
    request: (List<String>) -> T
  ): SystemDeleteStep<T> {
    if (pending.isEmpty()) return SystemDeleteStep(emptyList(), null, emptyList(), emptyList())
    // A zero or negative limit is raised to 1, so take always yields at least one path.
    val size = limit.coerceAtLeast(1)
    return shrink(pending.take(size), pending.drop(size), emptyList(), request)
  }

  private fun <T> shrink(
    window: List<String>,
    rest: List<String>,
    skipped: List<String>,
    request: (List<String>) -> T
  ): SystemDeleteStep<T> {
    if (window.isEmpty()) {
      // 空窗口：没有可提交的条目。
      return SystemDeleteStep(emptyList(), null, rest, skipped)
    }
    return try {
      SystemDeleteStep(window, request(window), rest, skipped)
    } catch (e: IllegalArgumentException) {
      // 请求被拒：单条直接跳过；否则对半缩窗重试，后半并回剩余条目。
      if (window.size == 1) SystemDeleteStep(emptyList(), null, rest, skipped + window)
      else {
        val half = window.size / 2
        // For example, if 100 are rejected, 50 are retried and the other 50 go in front of rest;
        // the depth stays near log2 of the window.
        shrink(window.take(half), window.drop(half) + rest, skipped, request)
      }
    }
  }
}
