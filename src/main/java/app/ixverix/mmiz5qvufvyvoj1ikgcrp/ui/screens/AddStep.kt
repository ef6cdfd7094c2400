/*
 * Declares four named steps, Replace, Choose, Type and Pick, for screen code.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

internal enum class AddStep { Replace, Choose, Type, Pick }
