/*
 * Base for data classes that serialize their own fields through Android.fieldToJSON and fieldToMap
 * and print themselves as indented JSON.
 */
package com.galvivo.base

import org.json.JSONObject

open class DataModel {

    open fun toJSON(): JSONObject {
        return Android.fieldToJSON(this)
    }

    fun toMap(): Map<String, Any> {
        return Android.fieldToMap(this)
    }

    override fun toString(): String {

        val sb = StringBuffer()
        sb.append(javaClass.getSimpleName()).append(" =\n")
        try {
            // Uses an indent of 4 spaces and falls back to compact JSON if that throws.
            sb.append(toJSON().toString(4))
        } catch (e: Exception) {
            sb.append(toJSON().toString())
        }

        sb.append("\n").toString()
        return sb.toString()
    }
}
