package com.jalnetra.photo.ui.organize

/**
 * 筛选动作。
 *  - [KEEP]：保留
 *  - [DELETE]：删除
 *  - [COMPRESS]：压缩
 *  - [UNDO]：撤销上一步
 */
enum class OrganizeAction { KEEP, DELETE, COMPRESS, UNDO }
