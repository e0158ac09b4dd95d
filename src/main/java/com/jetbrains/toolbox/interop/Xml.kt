/*
 * Serialises DOM documents as indented UTF-8 XML, to a file or a string, through one shared
 * Transformer built on first use.
 */
package com.jetbrains.toolbox.interop

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import javax.xml.transform.OutputKeys
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document

private val xmlTransformer: Transformer by lazy {
    TransformerFactory.newInstance().newTransformer().apply {
        setOutputProperty(OutputKeys.INDENT, "yes")
        setOutputProperty(OutputKeys.STANDALONE, "yes")
        setOutputProperty(OutputKeys.METHOD, "xml")
        setOutputProperty(OutputKeys.ENCODING, "UTF-8")
        // Every output gets a DOCTYPE naming roles.dtd, whatever the document holds.
        setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "roles.dtd")
        setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2")
    }
}

fun Document.writeToFile(file: File) {
    // use closes the stream even when transform throws, and an existing file is overwritten.
    FileOutputStream(file).use { xmlTransformer.transform(DOMSource(this), StreamResult(it)) }
}

fun Document.writeToString(): String {
    val byteArrayOutputStream = ByteArrayOutputStream()
    xmlTransformer.transform(DOMSource(this), StreamResult(byteArrayOutputStream))
    // Decoding as UTF-8 matches the ENCODING property set above.
    return byteArrayOutputStream.toString(Charsets.UTF_8)
}
