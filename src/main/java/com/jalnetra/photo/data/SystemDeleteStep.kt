package com.jalnetra.photo.data

/** [SystemDeleteQueue.next] 的单步结果：[accepted] 为已提交的请求窗口（[result] 是请求结果）；[remaining] 为留待下轮的条目；[skipped] 为单条仍被拒绝而跳过的条目。 */
data class SystemDeleteStep<T>(
  val accepted: List<String>,
  val result: T?,
  val remaining: List<String>,
  val skipped: List<String>
)
