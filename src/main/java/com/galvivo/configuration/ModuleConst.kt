/*
 * Namespace holding ModuleVersion, an enum with a version string and no entries.
 */
package com.galvivo.configuration

object ModuleConst {
    /** Versions of optional SDK modules; this build links none of them. */
    enum class ModuleVersion(val version: String)
}
