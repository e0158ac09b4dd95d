package com.jetbrains.toolbox

  // this class allows parsing from string, and string that is made
  // out of 2 strings after joining it
internal class Strings(val string1:String?=null,val string2:String?=null) {
    /**
     * Both null gives null. Otherwise a null becomes "", e.g. ("a", null) gives "a|".
     */
    fun join(): String? {
        if(string1 == null && string2 == null) return null
        return "${string1 ?: ""}|${string2 ?: ""}"
    }
        companion object {
            fun split(joinedString: String): Strings {
                val strings = joinedString.split("|")
                // Only one "|" is allowed, so parts containing "|" cannot round-trip.
                if(strings.size >2) throw IllegalArgumentException("Cannot handle $joinedString")
                if(strings.size ==1) return Strings(strings[0])
                val s1 = strings[0].ifEmpty { null }
                val s2 = strings[1].ifEmpty { null }
                return Strings(s1,s2)
            }
    }
}
