package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

data class CountryCode(val country: String, val dial: String, val flag: String) {
    val isCongo: Boolean get() = dial == "243"

    // Congo numbers are returned as plain digits, others get the "+<dial>" prefix without leading zeros
    fun fullNumber(local: String): String {
        val digits = local.filter { it.isDigit() }
        // Congo digits keep their leading zeros.
        if (isCongo) return digits
        // Example: dial "33" with local "06 12" gives "+33612".
        return "+$dial${digits.trimStart('0')}"
    }
}
