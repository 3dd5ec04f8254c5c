package reef.core

/** 背景岩塊(灘線上方、底端埋入沙丘)。 */
data class Rock(val x: Float, val y: Float, val w: Float, val h: Float, val color: Int)
