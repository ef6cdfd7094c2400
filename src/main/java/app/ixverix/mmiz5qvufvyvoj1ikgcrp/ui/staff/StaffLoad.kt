/*
 * Declares three load kinds, Initial, Pull and Silent, without data.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

enum class StaffLoad { Initial, Pull, Silent }
