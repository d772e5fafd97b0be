package collection

// Control bytes: below 0x80 in use, then empty, removed, and the end byte after the last slot.
private const val EMPTY = 0x80
private const val REMOVED = 0xFE
private const val END = 0xFF
/**
 * Every byte is 0x80, so this is a word of eight empty slots: 0x8080808080808080 as a signed Long.
 */
private const val EMPTY_WORD = -0x7f7f7f7f7f7f7f80L

object ScatterDefaults {
    // The controls of a map with no slots: the end byte, then empty bytes.
    val emptyControls = longArrayOf(EMPTY_WORD and 0xFFL.inv() or END.toLong())
}

class ValueList : ArrayList<Any?>()

// Open-addressing map of 2^n - 1 slots, one control byte per slot, eight to a Long, low byte first.
class SlotMap {
    var keys: Array<Any?> = arrayOfNulls(0)
    var values: Array<Any?> = arrayOfNulls(0)
    var controls: LongArray = ScatterDefaults.emptyControls
    // Slots in use or removed; growing keeps one empty at least, so every lookup ends.
    private var filled = 0

    /**
     * Slot 10 is byte 2 of word 1, bits 16 to 23.
     */
    private fun ctrl(i: Int) = (controls[i shr 3] ushr ((i and 7) shl 3)).toInt() and 0xFF

    private fun setCtrl(i: Int, c: Int) {
        val shift = (i and 7) shl 3
        controls[i shr 3] = controls[i shr 3] and (0xFFL shl shift).inv() or (c.toLong() shl shift)
    }

    /**
     * Clearing the sign bit keeps the remainder non-negative. A null key hashes to 0.
     */
    private fun start(key: Any?) = (key.hashCode() and Int.MAX_VALUE) % keys.size

    // The key's slot, or -1.
    private fun find(key: Any?): Int {
        if (keys.isEmpty()) return -1
        var i = start(key)
        // Removed slots keep the probe going; only an empty one ends it.
        while (ctrl(i) != EMPTY) {
            if (ctrl(i) < EMPTY && keys[i] == key) return i
            i = (i + 1) % keys.size
        }
        return -1
    }

    // The key's slot; else claims a free one and returns its complement for the caller to fill.
    fun indexOf(key: Any?): Int {
        val found = find(key)
        if (found >= 0) return found
        // With no slots, 0 >= 0 forces a resize first, so start never divides by zero. With 7
        // slots, it grows once 6 are filled.
        if (filled >= keys.size * 7 / 8) resize()
        return claim(key).inv()
    }

    // Marks the first free slot from the key's start in use.
    private fun claim(key: Any?): Int {
        var i = start(key)
        while (ctrl(i) < EMPTY) i = (i + 1) % keys.size
        // A removed slot is already counted in filled.
        if (ctrl(i) == EMPTY) filled++
        setCtrl(i, 0)
        return i
    }

    fun get(key: Any?): Any? {
        val i = find(key)
        return if (i >= 0) values[i] else null
    }

    fun remove(key: Any?) {
        val i = find(key)
        if (i >= 0) removeAt(i)
    }

    // Marks the slot removed and clears its key and value.
    fun removeAt(index: Int) {
        // The slot is marked removed rather than empty so that probes still reach keys placed past
        // it. Filled stays as it is until a resize.
        setCtrl(index, REMOVED)
        keys[index] = null
        values[index] = null
    }

    // Moves the entries into the smallest table that leaves room for one more, dropping removed slots.
    private fun resize() {
        val live = keys.indices.filter { ctrl(it) < EMPTY }.map { keys[it] to values[it] }
        var capacity = 7
        // Capacities run 7, 15, 31, 63, 127. For 100 live entries this gives 127, since 63 * 7 / 8
        // = 55.
        while (capacity * 7 / 8 <= live.size) capacity = capacity * 2 + 1
        keys = arrayOfNulls(capacity)
        values = arrayOfNulls(capacity)
        // This holds at least capacity + 1 bytes, so the end byte at index capacity fits; 15 slots
        // take 3 Longs.
        controls = LongArray((capacity + 9) / 8) { EMPTY_WORD }
        setCtrl(capacity, END)
        filled = 0
        for ((key, value) in live) {
            val i = claim(key)
            keys[i] = key
            values[i] = value
        }
    }
}
