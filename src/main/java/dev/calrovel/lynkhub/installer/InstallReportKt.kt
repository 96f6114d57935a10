/*
 * Confirms through the supplied shell function that a package is installed for one user, then adds
 * a hint about whether it has a launcher entry.
 */
@file:JvmName("InstallReportKt")

package dev.calrovel.lynkhub.installer

fun verifySideload(shell: (String) -> String, user: Int, pkg: String): String {
    val list = runCatching { shell("pm list packages --user $user $pkg") }.getOrNull()
    // Only an exact trimmed line package:<pkg> counts, so a longer name that merely starts with
    // pkg does not; a failed listing call yields null and falls through to the exception.
    if (list?.lineSequence()?.any { it.trim() == "package:$pkg" } == true) {
        // Shell failures here only weaken the hint, they do not fail the check.
        val out = runCatching {
            shell(
                "cmd package resolve-activity --brief --user $user " +
                    "-a android.intent.action.MAIN -c android.intent.category.LAUNCHER -p $pkg"
            )
        }.getOrNull().orEmpty()
        val lines = out.lineSequence().toList()
        val hint = when {
            lines.any { it.trim().startsWith("$pkg/") } ->
                "Есть ярлык запуска. Ищите приложение в меню приложений выбранного экрана."
            lines.any { it.trim() in setOf("No activity found", "No activities found") } ->
                "У приложения нет ярлыка запуска. Оно может работать как служба или компонент другого приложения."
            else ->
                "Наличие ярлыка запуска проверить не удалось."
        }
        return "Пакет $pkg установлен в профиль $user.\n$hint"
    }

    // Reached when the listing fails or lacks that exact line.
    throw PackageInputException(
        "Android сообщил об установке, но проверить пакет $pkg в профиле $user не удалось.",
    )
}
