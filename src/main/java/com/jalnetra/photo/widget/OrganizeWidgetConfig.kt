package com.jalnetra.photo.widget

/**
 * 端上整理挂件的用户偏好:看哪些板块、用哪种布局。
 */
data class OrganizeWidgetConfig(
    val contents: List<WidgetContent> = listOf(
        WidgetContent.SCREENSHOTS,
        WidgetContent.SIMILAR,
        WidgetContent.BIG_VIDEO,
    ),
    /** 焦点位展示的板块。 */
    val primary: WidgetContent = WidgetContent.SCREENSHOTS,
    val layout: WidgetLayout = WidgetLayout.FOCUS,
)
