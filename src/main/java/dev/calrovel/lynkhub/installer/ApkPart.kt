/*
 * Turns one APK file, whether a base or a split, into an immutable description of its manifest
 * data and native-library ABIs, and checks its signing certificates. read opens the ZIP and reads
 * the root <manifest> attributes. It then walks only the direct children of <manifest> for
 * uses-sdk, uses-split and application, and last scans the lib/ entries for ABI directory names.
 * verify runs separately and returns hex certificate digests for one API level, so signers can be
 * compared across parts.
 */
package dev.calrovel.lynkhub.installer

import com.android.apksig.ApkVerifier
import com.android.apksig.internal.apk.AndroidBinXmlParser
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.zip.ZipFile

data class ApkPart(
    val file: File,
    val packageName: String,
    val version: Long,
    val versionName: String?,
    val split: String?,
    val configFor: String?,
    val qualifier: String,
    val minSdk: Int,
    val maxSdk: Int,
    val requiresSplits: Boolean,
    val dependencies: Set<String>,
    val requiredSplitTypes: Set<String>,
    val splitTypes: Set<String>,
    val abis: Set<String>,
) {
    // Verifies the signature for the given API level and returns the SHA-256 digests of the signer certificates.
    fun verify(sdk: Int): Set<String> {
        // Setting min and max to the same sdk checks only the signature schemes that apply to that
        // single platform version.
        val result = ApkVerifier.Builder(file)
            .setMinCheckedPlatformVersion(sdk)
            .setMaxCheckedPlatformVersion(sdk)
            .build()
            .verify()
        checkPackage(
            result.isVerified && result.signerCertificates.isNotEmpty(),
            "Не удалось проверить подпись APK (${split ?: "базовый APK"}, API $sdk)."
        )
        // Each certificate's encoded form is hashed with SHA-256 and written as lowercase hex, two
        // digits per byte; the set collapses duplicate signers.
        return result.signerCertificates.map { certificate ->
            MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
                .joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    companion object {
        private const val ANDROID = "http://schemas.android.com/apk/res/android"

        /**
         * Dot-separated segments that each start with a letter: "com.example.app" matches, while
         * "com..app" and "1app" do not.
         */
        private val PACKAGE_NAME =
            Regex("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)*")

        fun read(file: File): ApkPart =
            ZipFile(file).use { zip ->
                val manifestEntry = zip.getEntry("AndroidManifest.xml")
                    ?: throw PackageInputException("В APK отсутствует AndroidManifest.xml.")
                // Reading the manifest is capped at 4 MiB.
                val bytes = zip.getInputStream(manifestEntry).use { it.readBounded(4 * 1024 * 1024) }
                val manifest = AndroidBinXmlParser(ByteBuffer.wrap(bytes))

                // The first event must open <manifest>, because its attributes are read here,
                // before the loop moves the parser on.
                checkPackage(
                    manifest.next() == AndroidBinXmlParser.EVENT_START_ELEMENT && manifest.name == "manifest",
                    "В APK повреждён манифест Android."
                )
                // The unprefixed package attribute is looked up in the empty namespace; when it is
                // absent, "" fails the regex check.
                val packageName = manifest.stringAttribute("package").orEmpty()
                checkPackage(
                    packageName.matches(PACKAGE_NAME),
                    "В APK указано недопустимое имя пакета."
                )

                val major = manifest.intAttribute("versionCodeMajor", 0).toLong()
                // versionCodeMajor fills the upper 32 bits and versionCode is masked to an
                // unsigned lower 32 bits: major 1 with code -1 gives 0x1_FFFF_FFFF rather than a
                // sign-extended negative.
                val version = (major shl 32) or (manifest.intAttribute("versionCode", 0).toLong() and 0xffff_ffffL)
                val versionName = manifest.stringAttribute("versionName", ANDROID)
                val split = manifest.stringAttribute("split")?.ifEmpty { null }
                // Only splits get a target. configForSplit is tried unprefixed, then in the
                // android namespace, and otherwise inferred from the name: "config.xxhdpi" gives
                // "" (the base), "feature.config.en" gives "feature", and any other name gives
                // null.
                val explicitConfigFor = if (split != null) {
                    manifest.stringAttribute("configForSplit")
                        ?: manifest.stringAttribute("configForSplit", ANDROID)
                        ?: when {
                            split.startsWith("config.") -> ""
                            ".config." in split -> split.substringBeforeLast(".config.")
                            else -> null
                        }
                } else null
                // Text after the last "config." with underscore ABI spellings turned into dashed
                // ones: "config.arm64_v8a" gives "arm64-v8a". The base APK gets "".
                val qualifier = split?.substringAfterLast("config.").orEmpty().let {
                    when (it) {
                        "x86_64" -> it
                        else -> it.replace("arm64_v8a", "arm64-v8a").replace("armeabi_v7a", "armeabi-v7a")
                    }
                }

                val dependencies = mutableSetOf<String>()
                // An empty target (the base) adds no dependency; a named feature becomes one.
                explicitConfigFor?.takeIf { it.isNotEmpty() }?.let(dependencies::add)
                var minSdk = 1
                var maxSdk = Int.MAX_VALUE
                // isSplitRequired may sit on the root element or on <application>, and either one
                // sets the flag.
                var requiresSplits = manifest.booleanAttribute("isSplitRequired")
                val requiredSplitTypes = manifest.stringSetAttribute("requiredSplitTypes")
                val splitTypes = manifest.stringSetAttribute("splitTypes")
                while (manifest.next() != AndroidBinXmlParser.EVENT_END_DOCUMENT) {
                    // Only direct children of <manifest> are of interest.
                    if (manifest.eventType != AndroidBinXmlParser.EVENT_START_ELEMENT || manifest.depth != 2) continue
                    when (manifest.name) {
                        "application" -> {
                            requiresSplits = requiresSplits || manifest.booleanAttribute("isSplitRequired")
                        }
                        "uses-sdk" -> {
                            // Absent values default to 1 and Int.MAX_VALUE; a later <uses-sdk>
                            // overwrites an earlier one.
                            minSdk = manifest.intAttribute("minSdkVersion", 1)
                            maxSdk = manifest.intAttribute("maxSdkVersion", Int.MAX_VALUE)
                        }
                        "uses-split" -> {
                            // Each uses-split name is added; the set merges it with a matching
                            // configFor.
                            manifest.stringAttribute("name", ANDROID)?.let(dependencies::add)
                        }
                    }
                }

                // The second path segment of lib/<abi>/….so entries: "lib/arm64-v8a/libfoo.so"
                // gives "arm64-v8a".
                val abis = zip.entries().asSequence()
                    .map { it.name }
                    .filter { it.startsWith("lib/") && it.endsWith(".so") }
                    .mapNotNull { it.split('/').getOrNull(1) }
                    .toSet()

                ApkPart(
                    file = file,
                    packageName = packageName,
                    version = version,
                    versionName = versionName,
                    split = split,
                    configFor = explicitConfigFor,
                    qualifier = qualifier,
                    minSdk = minSdk,
                    maxSdk = maxSdk,
                    requiresSplits = requiresSplits,
                    dependencies = dependencies,
                    requiredSplitTypes = requiredSplitTypes,
                    splitTypes = splitTypes,
                    abis = abis,
                )
            }

        /**
         * Linear scan matching both name and namespace; -1 means the attribute is absent.
         */
        private fun AndroidBinXmlParser.attribute(name: String, namespace: String): Int =
            (0 until attributeCount).firstOrNull {
                getAttributeName(it) == name && getAttributeNamespace(it) == namespace
            } ?: -1

        private fun AndroidBinXmlParser.stringAttribute(name: String, namespace: String = ""): String? {
            val index = attribute(name, namespace)
            return if (index < 0) null else getAttributeStringValue(index)
        }

        /**
         * Always uses the android namespace. A non-integer value is parsed from its string form,
         * so "34" gives 34, and non-numeric text throws.
         */
        private fun AndroidBinXmlParser.intAttribute(name: String, default: Int): Int {
            val index = attribute(name, ANDROID)
            if (index < 0) return default
            return if (getAttributeValueType(index) == AndroidBinXmlParser.VALUE_TYPE_INT) {
                getAttributeIntValue(index)
            } else {
                getAttributeStringValue(index).toIntOrNull()
                    ?: throw PackageInputException("APK требует предварительную версию Android.")
            }
        }

        /**
         * An absent attribute counts as false.
         */
        private fun AndroidBinXmlParser.booleanAttribute(name: String): Boolean {
            val index = attribute(name, ANDROID)
            return index >= 0 && getAttributeBooleanValue(index)
        }

        /**
         * Comma-separated, trimmed, with blanks dropped: "a, b,,a" gives {a, b}, and an absent
         * attribute gives an empty set.
         */
        private fun AndroidBinXmlParser.stringSetAttribute(name: String): Set<String> {
            val value = stringAttribute(name, ANDROID).orEmpty()
            return value.split(',').map(String::trim).filter(String::isNotEmpty).toSet()
        }
    }
}
