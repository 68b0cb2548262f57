/*
 * Looks up app resources by name at runtime through Resources.getIdentifier in the context's own
 * package, and wraps helpers for reading and writing files, loading images and turning XML into
 * JSON. Most lookups take a Context, but getString(name) and getDimensionPixelSize also read
 * Configuration.resourceContext, so that context must be set first or they return null or 0. Image
 * calls pass the URI to the shared ImageLoader singleton and only log listener events.
 * readXmlToJSON feeds a SAX stream into SAXJsonParser, which pushes a JSONObject per opened
 * element, folds each closed one into its parent, and hands back the document-level object.
 */
package com.galvivo.ui

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import java.io.File
import java.io.InputStream
import javax.xml.parsers.SAXParserFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.Attributes
import org.xml.sax.SAXParseException
import org.xml.sax.helpers.DefaultHandler

object Resource {

    /**
     * Reads the whole stream as UTF-8 text, and use closes the reader and with it the stream; a
     * null input or any read failure gives null.
     */
    fun readFile(input: InputStream?): String? {
        if (input == null) return null

        return try {
            input.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Like every get...Id helper here, this returns 0 when no resource of that name and type
     * exists in the app's package.
     */
    fun getAnimId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "anim", context.packageName)
    }

    /**
     * An unknown name yields id 0, which Resources.getColor rejects by throwing
     * Resources.NotFoundException.
     */
    fun getColor(context: Context, name: String) = context.resources.getColor(getColorId(context, name))

    fun getColorId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "color", context.packageName)
    }

    fun getDimenId(context: Context, name: String) : Int {
        return context.resources.getIdentifier(name, "dimen", context.packageName)
    }

    /**
     * The id comes from the given context's package, but the size is read through
     * Configuration.resourceContext; when that context is null the result is 0.
     */
    fun getDimensionPixelSize(context: Context, name: String): Int {
        return getDimenId(context, name).let {
            Configuration.resourceContext?.resources?.getDimensionPixelSize(it)
        } ?: 0
    }

    fun getDrawableId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "drawable", context.packageName)
    }

    fun getLayoutId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "layout", context.packageName)
    }

    fun getResourceDeclareStyleableIntArray(context: Context, name: String): IntArray? {
        // Looks up the styleable array by field name in the app's generated R class
        try {
            // A missing R$styleable class throws ClassNotFoundException, which the empty catch
            // swallows so the method returns null.
            Class.forName("${context.packageName}.R\$styleable").fields.forEach { field ->
                if (field.name == name) {
                    // Styleable fields are static, so get(null) reads them; a field that isn't an
                    // IntArray throws ClassCastException, which is also caught and turned into
                    // null.
                    return field.get(null) as IntArray
                }
            }
        } catch (t: Throwable) {
        }

        return null
    }

    fun getString(context: Context, name: String): String? {
        return getStringId(context, name).let {
            // getIdentifier gives 0 for an unknown name, so null is returned here instead of
            // letting getString throw.
            if (it <= 0) return null

            return context.resources.getString(it)
        }
    }

    fun getString(context: Context, name: String, vararg obj: Any): String? {
        return getStringId(context, name).let {
            if (it <= 0) return null

            // The vararg array is spread so the arguments fill the string's format placeholders.
            return context.resources.getString(it, *obj)
        }
    }

    /**
     * Returns null when Configuration.resourceContext is unset.
     */
    fun getString(name: String): String? {
        return Configuration.resourceContext?.let {
            return getString(it, name)
        }
    }

    fun getStringId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "string", context.packageName)
    }

    fun getStyleId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "style", context.packageName)
    }

    fun getThemeName(name: String) : String {
        // For example "Base" gives "Base.Light" when hiveTheme is hiveLight and "Base.Dark" for
        // any other value.
        return name + (if (Configuration.hiveTheme == Configuration.HiveTheme.hiveLight) ".Light" else ".Dark")
    }

    fun getViewId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "id", context.packageName)
    }

    fun isExistFile(context: Context, fileName: String): Boolean {
        // The name is resolved inside the app's private files directory.
        return FileStorage.isExistFile(File(context.filesDir, fileName))
    }

    fun loadImage(uri: String, options: DisplayImageOptions) {
        // isBlank also catches whitespace-only URIs, which are logged and skipped.
        if (uri.isBlank()) {
            Logger.d("Resource.loadImage() uri is blank")
            return
        }

        ImageLoader.getInstance().let {
            // No view is attached, so the image is only fetched into the loader; the bitmap handed
            // to onLoadingComplete is not kept.
            it.loadImage(uri, options, object : ImageLoadingListener {
                override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                    Logger.d("Resource.loadImage() onLoadingFailed (imageUri: $imageUri, type: ${failReason?.type}, cause: ${failReason?.cause})")
                }

                override fun onLoadingCancelled(imageUri: String?, view: View?) {
                    Logger.d("Resource.loadImage() onLoadingCancelled (imageUri: $imageUri)")
                }

                override fun onLoadingStarted(imageUri: String?, view: View?) {
                    Logger.d("Resource.loadImage() onLoadingStarted (imageUri: $imageUri)")
                }

                override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                    Logger.d("Resource.loadImage() onLoadingComplete (imageUri: $imageUri)")
                }
            })
        }
    }

    fun displayImage(uri: String, imageView: ImageView) {
        if (uri.isBlank()) {
            Logger.d("Resource.displayImage() uri is blank")
            return
        }

        ImageLoader.getInstance().let {
            // Null options make the loader use its default display options; the trailing null is
            // the progress listener.
            it.displayImage(uri, ImageViewAware(imageView), null, object : ImageLoadingListener {
                override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                    Logger.d("Resource.displayImage() onLoadingFailed (imageUri: $imageUri, type: ${failReason?.type}, cause: ${failReason?.cause})")
                }

                override fun onLoadingCancelled(imageUri: String?, view: View?) {
                    Logger.d("Resource.displayImage() onLoadingCancelled (imageUri: $imageUri)")
                }

                override fun onLoadingStarted(imageUri: String?, view: View?) {
                    Logger.d("Resource.displayImage() onLoadingStarted (imageUri: $imageUri)")
                }

                override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                    Logger.d("Resource.displayImage() onLoadingComplete (imageUri: $imageUri)")
                }
            }, null)
        }
    }

    /**
     * JvmOverloads adds a Java overload without defType, so Java callers also get "raw" by
     * default.
     */
    @JvmOverloads
    fun openRawResource(context: Context, name: String, defType: String = "raw"): InputStream? {
        val id = context.resources.getIdentifier(name, defType, context.packageName)
        // Checking for a positive id avoids Resources.NotFoundException; the caller owns the
        // returned stream and must close it.
        if (id > 0) return context.resources.openRawResource(id)

        return null
    }

    fun readFile(sourceFile: File): ByteArray? =
        sourceFile.run {
            // A missing file gives null without calling FileStorage.read.
            if (!exists()) return null

            FileStorage.read(this)
        }

    fun readXmlToJSON(input: InputStream): JSONObject? {
        try {
            val spf = SAXParserFactory.newInstance()
            // Namespace awareness makes getLocalName return names without their prefix, which
            // SAXJsonParser uses for keys.
            spf.isNamespaceAware = true
            // Keep external entities from being resolved; parsers without these features are left as they are
            try {
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false)
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            } catch (e: Exception) {
            }
            val saxParser = spf.newSAXParser()
            val handler = SAXJsonParser()
            saxParser.parse(input, handler)
            return handler.json
        } catch (e: Exception) {
            // Any parse failure, including one rethrown by fatalError, ends as null; the input
            // stream is not closed here.
            return null
        }

    }

    /**
     * Text is encoded as UTF-8 bytes and the result is whatever FileStorage.write returns.
     */
    fun writeFile(targetFile: File, contents: String) = FileStorage.write(targetFile, contents.toByteArray(Charsets.UTF_8))

    fun writeFile(targetFile: File, jsonObject: JSONObject) = writeFile(targetFile, jsonObject.toString())

    /**
     * Builds a JSONObject from SAX events: attributes are stored with an "@" prefix,
     * element text under [TEXTKEY], and repeated elements are collected into a JSONArray.
     */
    class SAXJsonParser : DefaultHandler() {
        // Holds the finished result once endDocument runs; stays an empty object if parsing never
        // reaches the end.
        internal var json: JSONObject = JSONObject()
        // Used as a stack with the top at index 0, so stack[0] is always the innermost open
        // element.
        internal var stack: ArrayList<JSONObject> = arrayListOf()

        // Warnings and recoverable errors are only printed and parsing goes on; fatalError
        // rethrows so parse aborts.
        override fun warning(e: SAXParseException) {
            println("warning  e=" + e.message)
        }

        @Throws(SAXParseException::class)
        override  fun fatalError(e: SAXParseException) {
            System.err.println("fatalError  e=" + e.message)
            throw e
        }

        override  fun error(e: SAXParseException) {
            System.err.println("error  e=" + e.message)
        }

        override  fun startElement(uri: String?, localName: String?, qName: String?,
                attributes: Attributes?) {
            val element = JSONObject()
            attributes?.let {
                val n = it.length
                for (i in 0 until n) {
                    // For example `<item id="3">` starts as {"@id":"3"}.
                    val name = attributeName(it.getLocalName(i))
                    val value = it.getValue(i)
                    try {
                        element.put(name, value)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
            stack.add(0, element)
        }

        fun attributeName(name: String): String {
            return "@$name"
        }

        // SAX may deliver one text node in several chunks, and text on both sides of a child
        // element lands on the same parent, so chunks are appended rather than replaced.
        override  fun characters(ch: CharArray?, start: Int, length: Int) {
            val current = stack[0]

            try {
                val old = if (current.has(TEXTKEY)) current.getString(TEXTKEY) else ""
                current.put(TEXTKEY, old + ch?.let { String(it, start, length) })
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        override  fun endElement(uri: String?, localName: String?, qName: String?) {
            val current = stack.removeAt(0)
            var `val`: Any? = current

            try {
                // Tracing `<a><b>1</b><b> 2 </b></a>`: the first b is {"_text":"1"}, length 1, so
                // it collapses to "1"; the second trims to "2" and finds "1" already under b, so b
                // becomes ["1","2"].
                if (current.has(TEXTKEY)) {
                    val t = current.getString(TEXTKEY)
                    // Drops leading and trailing characters up to the space, the same set
                    // String.trim removes.
                    val text = t.trim { it <= ' ' }
                    if (current.length() == 1) {
                        `val` = text
                    } else if (text.isEmpty()) {
                        current.remove(TEXTKEY)
                    }
                }
                // The document-level object from startDocument is always below the root, so the
                // root element gets a parent too: `<a/>` gives {"a":{}}.
                val parent = stack[0]
                if (!parent.has(localName)) {
                    parent.put(localName, `val`)
                } else {
                    val oldVal = parent.get(localName)
                    if (oldVal is JSONArray) {
                        oldVal.put(`val`)
                    } else {
                        parent.put(localName, JSONArray())
                        parent.getJSONArray(localName).put(oldVal)
                        parent.getJSONArray(localName).put(`val`)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        override  fun endDocument() {
            // Pops the document-level object pushed in startDocument, which holds the root element
            // under its local name.
            json = stack.removeAt(0)
        }

        override  fun startDocument() {
            // Resetting the stack lets one handler be reused for another parse.
            stack = arrayListOf()
            stack.add(0, JSONObject())
        }

        companion object {

            /**
             * Key under which element text is gathered until endElement decides whether to keep
             * it.
             */
            internal val TEXTKEY = "_text"
        }
    }
}
