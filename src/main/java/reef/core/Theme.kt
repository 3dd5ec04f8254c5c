/*
 * Four labelled themes; next() cycles in declaration order, wrapping WRECK to REEF.
 */
package reef.core

enum class Theme(val label: String) {
    REEF("淺海珊瑚礁"),
    KELP("海草森林"),
    DEEP("深海"),
    WRECK("沉船沙灘");

    fun next(): Theme = values()[(ordinal + 1) % values().size]
}
