/*
 * Reads package input under a hard size cap and turns any broken condition into a
 * PackageInputException.
 *
 * Reads the files a user picked (one APK, several split APKs, or a single xapk/apkm/apks archive)
 * into a private temporary directory, checks that they form one app, and records the base APK's
 * signer set. `read` copies every input, opens the first copy as a ZIP, and takes one of three
 * paths: a flat APK set, an archive without `toc.pb`, or an archive whose `toc.pb` table is kept
 * with the archive for later matching. `select` then picks the subset that fits a given device,
 * using bundletool's `ApkMatcher` for table archives or `selectFlat` otherwise, and re-runs every
 * set, SDK, ABI and signature check on that subset. The instance owns the temporary directory;
 * `close` deletes it together with any files already handed out in a `Payload`.
 */
package dev.calrovel.lynkhub.installer

import com.android.bundle.Commands.BuildApksResult
import com.android.bundle.Devices.DeviceSpec
import com.android.bundle.Targeting.ScreenDensity
import com.android.bundle.Targeting.ScreenDensityTargeting
import com.android.tools.build.bundletool.device.ApkMatcher
import com.android.tools.build.bundletool.device.ScreenDensityMatcher
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.util.Collections
import java.util.Locale
import java.util.Optional
import java.util.zip.ZipException
import java.util.zip.ZipFile
import org.json.JSONObject

internal fun checkPackage(condition: Boolean, message: String) {
    if (!condition) throw PackageInputException(message)
}

internal fun InputStream.readBounded(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // Checked before each write, so exactly limit bytes pass, one byte more throws, and the
        // buffer never grows past limit.
        checkPackage(output.size() + read <= limit, "Служебные данные пакета слишком велики.")
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

/** Результат чтения выбранных пользователем файлов как одной установочной сессии. */
class InstallPackage private constructor(
    private val directory: File,
    val base: ApkPart,
    val signer: Set<String>,
    private val verificationSdk: Int,
    private val flat: List<ApkPart>,
    private val archive: File?,
    private val table: BuildApksResult?,
    private val expansions: Map<String, File>,
    val standalone: File?,
    val format: String,
    val apkCount: Int,
) {
    /**
     * `open` is invoked exactly once per input by `read`, and the stream it returns is closed
     * there by `use`.
     */
    data class Input(val name: String, val open: () -> InputStream)
    /**
     * `apks` always starts with the base APK, followed by the other selected parts; `expansions`
     * is keyed by the standard OBB file name, such as `main.<n>.<package>.obb`.
     */
    data class Payload(val apks: List<File>, val expansions: Map<String, File>)

    /**
     * Deletes every copied APK, the kept archive and the OBB files, so `Payload` files from
     * `select` must no longer be in use.
     */
    fun close() {
        directory.deleteRecursively()
    }

    /**
     * Removes only the extraction target of the previous `select` call, leaving the parts read by
     * `read` in place.
     */
    fun clearSelection() {
        File(directory, "selected").deleteRecursively()
    }

    /** Выбирает набор, совместимый с устройством, и повторно проверяет его целостность и подписи. */
    fun select(device: DeviceSpec): Payload {
        // This must run first, because `mkdir` below reports false when the directory already
        // exists and `check` would then fail.
        clearSelection()
        // Archives with a `toc.pb` table are matched by bundletool against that table; flat sets
        // and archives without a table go through `selectFlat`.
        val selected = when {
            table != null && archive != null -> {
                val paths = try {
                    // Any `RuntimeException` from the matcher is reported as "no suitable
                    // variant", the same error as an empty result.
                    ApkMatcher(device, Optional.empty(), true, false, true).getMatchingApks(table)
                        .map { it.path.toString() }
                } catch (error: RuntimeException) {
                    throw PackageInputException("В APKS нет подходящего варианта для этой конфигурации ГУ.", error)
                }
                checkPackage(paths.isNotEmpty(), "В APKS нет подходящего варианта для этой конфигурации ГУ.")
                // Extracting the same path twice would yield duplicate parts that `validateSet`
                // rejects, so duplicates are refused up front.
                checkPackage(paths.distinct().size == paths.size, "В APKS есть повторяющиеся файлы.")
                // Table-selected APKs are extracted fresh from the kept archive, because `read`
                // only extracted the base description.
                val destination = File(directory, "selected").also { check(it.mkdir()) }
                ZipFile(archive).use { zip ->
                    val copy = PackageCopy(destination)
                    paths.map { path ->
                        val entry = zip.getEntry(path)
                        // The path comes from the table, so the entry may be absent, may be a
                        // directory, or may not be an APK.
                        checkPackage(entry != null && !entry.isDirectory && path.endsWith(".apk", true), "В APKS отсутствует файл, указанный в оглавлении.")
                        zip.getInputStream(entry).use { ApkPart.read(copy.save(it, "apk")) }
                    }
                }
            }
            else -> {
                // In the flat branch the base read at load time has to cover the device API before
                // any split is chosen.
                checkPackage(base.minSdk <= device.sdkVersion && device.sdkVersion <= base.maxSdk, "Базовый APK не поддерживает Android этого ГУ (API ${device.sdkVersion}).")
                selectFlat(flat, device)
            }
        }

        // Returns the single part with no split name and ensures that every selected part shares
        // its package and version.
        val baseSelection = validateSet(selected)
        // Version equality is skipped for table archives (`table != null`) because the matched
        // base may be a different variant APK than the one shown.
        checkPackage(
            baseSelection.packageName == base.packageName && (table != null || baseSelection.version == base.version),
            "Выбранный для машины вариант относится к другому приложению или версии.",
        )
        // Split names present in the selection; every declared dependency of any part must resolve
        // to one of them.
        val availableSplits = selected.mapNotNull { it.split }.toSet()
        checkPackage(!baseSelection.requiresSplits || availableSplits.isNotEmpty(), "Для этого приложения нужны дополнительные APK.")
        checkPackage(selected.all { part -> part.dependencies.all { it in availableSplits } }, "В наборе отсутствует один из обязательных APK.")
        val availableTypes = selected.flatMap { it.splitTypes }.toSet()
        // Every split type that some part requires must be provided by at least one selected part.
        checkPackage(selected.all { availableTypes.containsAll(it.requiredSplitTypes) }, "В наборе отсутствуют обязательные категории раздельных APK.")
        checkPackage(selected.all { device.sdkVersion >= it.minSdk && device.sdkVersion <= it.maxSdk }, "Набор APK не поддерживает Android этого ГУ (API ${device.sdkVersion}).")
        // Each part that lists ABIs contributes one list, and a single device ABI must appear in
        // all of them. For example, [arm64-v8a, armeabi-v7a] and [arm64-v8a] pass on a device
        // supporting arm64-v8a, but fail on an armeabi-v7a-only device.
        val requiredAbis = selected.map { it.abis }.filter { it.isNotEmpty() }
        checkPackage(
            requiredAbis.isEmpty() || device.supportedAbisList.any { abi -> requiredAbis.all { abi in it } },
            "Набор APK не поддерживает архитектуру этого ГУ.",
        )
        // When the selected base differs from the one verified in `read`, it is verified at the
        // same API floor and must yield exactly the signer set shown to the user.
        checkPackage(
            baseSelection == base || baseSelection.verify(maxOf(verificationSdk, baseSelection.minSdk)) == signer,
            "Подпись варианта для машины отличается от показанной подписи пакета.",
        )
        // Every other part is verified at the device's API level and must produce the same signer
        // set as the base at that level.
        val selectedSigner = baseSelection.verify(device.sdkVersion)
        checkPackage(selected.filterNot { it == baseSelection }.all { it.verify(device.sdkVersion) == selectedSigner }, "Подписи APK в наборе различаются.")
        return Payload(listOf(baseSelection.file) + selected.filterNot { it == baseSelection }.map { it.file }, expansions)
    }

    companion object {
        /**
         * ABI names recognised as a split qualifier when a part declares no ABIs of its own.
         */
        private val ANDROID_ABIS = setOf("arm64-v8a", "armeabi-v7a", "armeabi", "x86", "x86_64", "mips", "mips64", "riscv64")
        /**
         * Named density buckets mapped to dpi values for `ScreenDensityMatcher`.
         */
        private val DENSITIES = mapOf(
            "ldpi" to 120, "mdpi" to 160, "tvdpi" to 213, "hdpi" to 240,
            "xhdpi" to 320, "xxhdpi" to 480, "xxxhdpi" to 640,
        )
        /**
         * Accepts two or three lowercase letters with an optional region introduced by `-` or `_`
         * and an optional `r`, for example `en`, `en-rUS` or `en_US`.
         */
        private val LOCALE_QUALIFIER = Regex("[a-z]{2,3}(?:[-_]r?[A-Z]{2})?")

        /**
         * `phoneSdk` is the lower bound for signature verification; the returned object owns the
         * temporary directory created below.
         */
        fun read(cache: File, inputs: List<Input>, phoneSdk: Int): InstallPackage {
            checkPackage(inputs.isNotEmpty() && inputs.size <= 512, "Выберите один архив или до 512 файлов APK.")
            // The directory is removed again in the catch block, so a failed read leaves no files
            // behind.
            val directory = Files.createTempDirectory(cache.toPath(), "sideload-").toFile()
            try {
                val copy = PackageCopy(directory)
                val archiveKinds = setOf("xapk", "apkm", "apks")
                // Lowercased extension after the last dot, or an empty string when the name has
                // none.
                val kinds = inputs.map { it.name.substringAfterLast('.', "").lowercase(Locale.ROOT) }
                // An archive type is accepted only as the sole input.
                checkPackage(inputs.size == 1 || kinds.none { it in archiveKinds }, "Выберите один архив или только файлы APK одного приложения.")
                // Every input, archives included, is copied with the `apk` suffix before its type
                // is decided.
                val copied = inputs.map { input -> input.open().use { copy.save(it, "apk") } }
                // Only the first copy is opened; an APK is itself a ZIP, so this open succeeds for
                // both APKs and archives.
                val outer = copied.first()
                val zip = try {
                    ZipFile(outer)
                } catch (error: ZipException) {
                    throw PackageInputException(
                        if (kinds.singleOrNull() == "apkm") "Не удалось открыть APKM. Поддерживаются незашифрованные архивы APKM." else "Файл повреждён или имеет неподдерживаемый формат.",
                        error,
                    )
                }

                val parts = mutableListOf<ApkPart>()
                val obbs = linkedMapOf<String, File>()
                var usesOuter = false
                var buildTable: BuildApksResult? = null
                var packageFormat = ""
                var apkCount = 0
                var flatApk = false
                zip.use {
                    // A root `AndroidManifest.xml` and no archive extension mark a flat APK set,
                    // and every copied input is then parsed as a part.
                    if (it.getEntry("AndroidManifest.xml") != null && kinds.none { kind -> kind in archiveKinds }) {
                        parts += copied.map(ApkPart::read)
                        flatApk = true
                        packageFormat = if (copied.size == 1) "APK" else "Раздельные APK"
                        apkCount = copied.size
                        return@use
                    }
                    // From here on the input is treated as an archive, which must be the only
                    // input.
                    checkPackage(copied.size == 1, "Выберите один архив или только файлы APK одного приложения.")
                    checkPackage(it.size() <= 4096, "В архиве слишком много файлов.")
                    val all = Collections.list(it.entries()).filterNot { entry -> entry.isDirectory }
                    val names = all.map { entry -> entry.name }
                    // Names are compared over file entries only, so a repeated file name fails
                    // here.
                    checkPackage(names.distinct().size == all.size, "В архиве есть повторяющиеся имена файлов.")
                    val toc = it.getEntry("toc.pb")
                    val apkEntries = all.filter { entry -> entry.name.endsWith(".apk", true) }
                    checkPackage(apkEntries.isNotEmpty() && apkEntries.size <= 4096, "В архиве нет APK.")
                    // Without a table every `.apk` entry is extracted and parsed, capped at 512.
                    if (toc == null) {
                        checkPackage(apkEntries.size <= 512, "В архиве слишком много APK без оглавления.")
                        apkEntries.forEach { entry ->
                            parts += it.getInputStream(entry).use { input -> ApkPart.read(copy.save(input, "apk")) }
                        }
                    } else {
                        // The table entry size and the bytes actually read are both bounded to 8
                        // MiB before protobuf parsing.
                        checkPackage(toc.size in 1L..8388608L, "Повреждено оглавление APKS.")
                        val table = it.getInputStream(toc).use { input ->
                            BuildApksResult.parseFrom(input.readBounded(8388608))
                        }
                        buildTable = table
                        // Collects the base module's APK descriptions from every variant; a master
                        // split is preferred and a standalone APK is the fallback.
                        val baseParts = table.variantList
                            .flatMap { variant -> variant.apkSetList }
                            .filter { set -> set.moduleMetadata.name == "base" }
                        val descriptions = baseParts
                            .flatMap { set -> set.apkDescriptionList }
                            .filter { part ->
                                part.hasStandaloneApkMetadata() || part.splitApkMetadata.isMasterSplit
                            }
                        val baseDescription = descriptions.firstOrNull { part -> part.splitApkMetadata.isMasterSplit } ?: descriptions.firstOrNull()
                        val baseEntry = baseDescription?.let { part -> it.getEntry(part.path) } ?: throw PackageInputException("В APKS отсутствует базовый APK.")
                        parts += it.getInputStream(baseEntry).use { input -> ApkPart.read(copy.save(input, "apk")) }
                        // The archive copy is kept so that `select` can extract the matched APKs
                        // later.
                        usesOuter = true
                    }

                    // Validated here so the package name is known for OBB path matching.
                    val baseSelection = validateSet(parts)
                    obbs += readExpansions(it, names, baseSelection.packageName, copy)
                    // Without a table all parts are already extracted, so the archive copy is no
                    // longer needed.
                    if (!usesOuter) outer.delete()
                    packageFormat = when {
                        toc != null -> "APKS"
                        kinds.single() in archiveKinds -> kinds.single().uppercase(Locale.ROOT)
                        else -> "ZIP"
                    }
                    // Counts every `.apk` entry in the archive, even when only the base was
                    // extracted from a table archive.
                    apkCount = apkEntries.size
                }

                // Repeated so the flat path, which returns early from `use`, is validated too.
                val baseSelection = validateSet(parts)
                // A single APK without a table is accepted only if it declares no required splits,
                // dependencies or split types.
                checkPackage(
                    parts.size > 1 || buildTable != null || (!baseSelection.requiresSplits && baseSelection.dependencies.isEmpty() && baseSelection.requiredSplitTypes.isEmpty()),
                    "Для этого приложения нужны дополнительные APK. Выберите базовый APK вместе с остальными частями.",
                )
                // Подпись проверяется для API не ниже версии телефона и minSdk базового APK.
                val validationSdk = maxOf(phoneSdk, baseSelection.minSdk)
                val verifiedBase = baseSelection.verify(validationSdk)
                // The archive file is passed only when a table exists, and `standalone` is set
                // only for a single flat APK.
                return InstallPackage(
                    directory,
                    baseSelection,
                    verifiedBase,
                    validationSdk,
                    parts,
                    buildTable?.let { outer },
                    buildTable,
                    obbs,
                    baseSelection.file.takeIf { flatApk && parts.size == 1 },
                    packageFormat,
                    apkCount,
                )
            } catch (error: Exception) {
                directory.deleteRecursively()
                // Other exceptions are wrapped with their message, or with the class name when the
                // message is null.
                throw if (error is PackageInputException) error else
                    PackageInputException("Не удалось прочитать пакет: ${error.message ?: error.javaClass.simpleName}", error)
            }
        }

        /**
         * Maps each accepted OBB target name to a copied file, allowing at most one main and one
         * patch OBB.
         */
        private fun readExpansions(
            archive: ZipFile,
            names: List<String>,
            packageName: String,
            copy: PackageCopy,
        ): Map<String, File> {
            val escapedPackage = Regex.escape(packageName)
            // Group 1 captures the file name in
            // `Android/obb/<package>/(main|patch).<n>.<package>.obb`, with the package name
            // escaped.
            val standardPath = Regex("Android/obb/$escapedPackage/((?:main|patch)\\.[0-9]+\\.$escapedPackage\\.obb)")
            // Optional `manifest.json`, read up to 1 MiB, may declare an `expansions` array of
            // `file` and `install_path` pairs.
            val manifestEntry = archive.getEntry("manifest.json")
            val manifest = manifestEntry?.let { entry ->
                archive.getInputStream(entry).use { JSONObject(String(it.readBounded(1048576), Charsets.UTF_8)) }
            }
            val declared = manifest?.optJSONArray("expansions")
            val declaredPaths = linkedMapOf<String, String>()
            declared?.let {
                checkPackage(it.length() <= 2, "В архиве больше двух записей OBB.")
                for (index in 0 until it.length()) {
                    val item = it.getJSONObject(index)
                    val file = item.getString("file")
                    checkPackage(
                        file in names && file.endsWith(".obb", true) && !declaredPaths.containsKey(file),
                        "В архиве отсутствует заявленный OBB или его имя повторяется.",
                    )
                    declaredPaths[file] = item.getString("install_path")
                }
            }
            // OBB entries not declared in the manifest use their own archive path as the install
            // path, so they must already sit at the standard location.
            names.filter { it.endsWith(".obb", true) }.forEach { declaredPaths.putIfAbsent(it, it) }
            checkPackage(declaredPaths.size <= 2, "Архив содержит несколько вариантов OBB.")

            val result = linkedMapOf<String, File>()
            for ((file, path) in declaredPaths) {
                val target = standardPath.matchEntire(path)?.groupValues?.get(1)
                    ?: throw PackageInputException("В архиве указан неподдерживаемый путь к OBB.")
                // The text before the first dot is `main` or `patch`, so a second OBB of the same
                // kind is rejected.
                checkPackage(result.keys.none { it.substringBefore('.') == target.substringBefore('.') }, "В архиве повторяется основной или дополнительный OBB.")
                val entry = archive.getEntry(file)
                // The entry exists because every file name came from the archive's own entry list.
                checkPackage(entry.size > 0, "В архиве пустой файл OBB.")
                result[target] = archive.getInputStream(entry).use { copy.save(it, "obb") }
            }
            return result
        }

        /**
         * Requires exactly one part without a split name; that part becomes the base.
         */
        private fun validateSet(parts: List<ApkPart>): ApkPart {
            val base = parts.singleOrNull { it.split == null }
                ?: throw PackageInputException("Выберите ровно один базовый APK приложения вместе с его частями.")
            checkPackage(parts.all { it.packageName == base.packageName && it.version == base.version }, "APK относятся к разным приложениям или версиям.")
            // The split names, with null counted as one value, must all differ.
            checkPackage(parts.map { it.split }.distinct().size == parts.size, "В наборе есть повторяющиеся части APK.")
            return base
        }

        /**
         * Chooses parts whose SDK range fits the device, then adds config parts by ABI, density
         * and locale for each split they configure.
         */
        private fun selectFlat(parts: List<ApkPart>, device: DeviceSpec): List<ApkPart> {
            val candidates = parts.filter { it.minSdk <= device.sdkVersion && device.sdkVersion <= it.maxSdk }
            // Candidate parts that configure no other split, meaning the base APK and any feature
            // splits.
            val base = candidates.filter { it.configFor == null }
            val selected = base.toMutableList()
            // Config parts are grouped by the split they configure; a group is kept when it
            // targets the base, shown as an empty name, or a present split.
            val groups = parts.filter { it.configFor != null }.groupBy { it.configFor!! }
                .filterKeys { split -> split == "" || base.any { it.split == split } }
            // Архитектура подходит, только если её поддерживают все базовые APK
            // и в каждой группе с ABI-частями есть подходящая часть.
            val requiredAbiGroups = groups.values
                .map { group -> group.filter(::isAbiSplit) }
                .filter { it.isNotEmpty() }
            // Non-empty ABI lists of the non-config parts; the chosen ABI must appear in each of
            // them.
            val alternativeAbis = base.map { it.abis }.filter { it.isNotEmpty() }
            // Takes the first device ABI, in the device's order, that satisfies both conditions.
            val abi = device.supportedAbisList.firstOrNull { candidate ->
                alternativeAbis.all { candidate in it } &&
                    requiredAbiGroups.all { abiParts ->
                        abiParts.any { it in candidates && supportsAbi(it, candidate) }
                    }
            } ?: throw PackageInputException("Нет раздельного APK для архитектуры этого ГУ.")
            groups.values.forEach { group ->
                val candidateParts = group.filter { it in candidates }
                val abiParts = group.filter(::isAbiSplit)
                selected += abiParts.filter { it in candidateParts && supportsAbi(it, abi) }
                // Maps each density part in the group to its dpi value, keeping only
                // SDK-compatible candidates.
                val densityParts = group.mapNotNull { part -> densityOf(part.qualifier)?.let { part to it } }
                    .toMap()
                    .filterKeys { it in candidateParts }
                val choices = densityParts.entries.toList()
                val matcher = ScreenDensityMatcher(device)
                // Each density is offered with the group's other densities as alternatives, and
                // the part is kept only if the matcher accepts it for this device.
                val selectedDensities = choices.mapNotNull { (part, density) ->
                    val targeting = ScreenDensityTargeting.newBuilder()
                        .addValue(ScreenDensity.newBuilder().setDensityDpi(density))
                        .addAllAlternatives(
                            densityParts.values.distinct()
                                .filter { it != density }
                                .map { ScreenDensity.newBuilder().setDensityDpi(it).build() },
                        )
                        .build()
                    part.takeIf { matcher.matchesTargeting(targeting) }
                }
                selected += selectedDensities
                // Parts that are neither ABI nor density parts are kept when they match a device
                // locale or carry no locale-like qualifier.
                selected += candidateParts.filter {
                    it !in abiParts && !densityParts.containsKey(it) &&
                        matchesLocaleOrUnspecified(it.qualifier, device.supportedLocalesList.map(Locale::forLanguageTag))
                }
            }
            return selected
        }

        /**
         * A part counts as an ABI split if it declares ABIs or if its qualifier is a known ABI
         * name.
         */
        private fun isAbiSplit(part: ApkPart): Boolean =
            part.abis.isNotEmpty() || part.qualifier in ANDROID_ABIS

        /**
         * Declared ABIs take precedence over the qualifier.
         */
        private fun supportsAbi(part: ApkPart, abi: String): Boolean =
            if (part.abis.isNotEmpty()) abi in part.abis else part.qualifier == abi

        /**
         * Resolves a named bucket or a numeric `<n>dpi` with n in 1..10000. For example, `420dpi`
         * gives 420, while `nodpi` gives null because `no` is not a number.
         */
        private fun densityOf(qualifier: String): Int? {
            DENSITIES[qualifier]?.let { return it }
            if (!qualifier.endsWith("dpi")) return null
            return qualifier.removeSuffix("dpi").toIntOrNull()?.takeIf { it in 1..10000 }
        }

        /**
         * Returns true when the qualifier is not locale-shaped or the device lists no locales. For
         * example, `en-rUS` splits into [en, rUS] and needs language `en` with country `US`.
         */
        private fun matchesLocaleOrUnspecified(qualifier: String, locales: List<Locale>): Boolean {
            if (!LOCALE_QUALIFIER.matches(qualifier) || locales.isEmpty()) {
                return true
            }

            val parts = qualifier.split('-', '_')
            return locales.any { locale ->
                // Квалификатор вида "en", "en-rUS" или "en_US" сравнивается с языком и регионом локали.
                locale.language == parts[0] &&
                    (parts.size == 1 || locale.country == parts[1].removePrefix("r"))
            }
        }
    }
}
