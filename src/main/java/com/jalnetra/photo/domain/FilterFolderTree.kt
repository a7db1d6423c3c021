/*
 * Converts folder paths to a slash-terminated form, with "/" for the root, and uses plain prefix
 * checks on that form to decide whether items or folders fall under a set of selected folders. The
 * toggle function keeps the selection free of nested duplicates. buildFolderTree turns raw path
 * strings into sorted FilterFolderNode trees whose path fields already use the normalized form, so
 * they can be passed straight to the matching and toggle functions. The root is handled apart and
 * never acts as an ancestor.
 */
package com.jalnetra.photo.domain

fun normalizeFolderPath(path: String): String {
    // The trailing slash added below stops "DCIM/Cam/" from prefix-matching "DCIM/Camera/"; for
    // example "\DCIM\Camera\" becomes "DCIM/Camera/".
    val normalized = path.replace('\\', '/').trim('/')
    return if (normalized.isEmpty()) "/" else normalized + "/"
}

/**
 * 当某文件夹未被单独选中，但其祖先文件夹已被选中时，该文件夹下新增的媒体也应参与筛查。
 */
fun folderPathMatches(itemPath: String, selected: Set<String>): Boolean {
    // An empty selection means no filter, so every item passes.
    if (selected.isEmpty()) return true
    val normalizedItem = normalizeFolderPath(itemPath)
    return selected.any { folder ->
        val normalizedFolder = normalizeFolderPath(folder)
        // A selected root matches only root-level items, not anything in subfolders.
        if (normalizedFolder == "/") normalizedItem == "/"
        else normalizedItem == normalizedFolder || normalizedItem.startsWith(normalizedFolder)
    }
}

/**
 * 某文件夹是否已包含在用户选择内（自身或祖先/子孙被选中）。
 */
fun folderIsIncluded(path: String, selected: Set<String>): Boolean {
    // Unlike folderPathMatches, an empty selection includes nothing here.
    if (selected.isEmpty()) return false
    val normalizedFolder = normalizeFolderPath(path)
    return selected.any { pick ->
        val normalizedPick = normalizeFolderPath(pick)
        if (normalizedPick == "/" || normalizedFolder == "/") {
            normalizedPick == "/" && normalizedFolder == "/"
        } else {
            normalizedPick == normalizedFolder ||
                normalizedFolder.startsWith(normalizedPick) ||
                normalizedPick.startsWith(normalizedFolder)
        }
    }
}

/**
 * 切换文件夹选中状态，折叠父子间的多余选择：
 * 选子文件夹时以其替换最近的已选祖先；若自身或后代已被选中，则将其全部取消。
 */
fun toggleFolderSelection(path: String, selected: Set<String>): Set<String> {
    val normalizedPath = normalizeFolderPath(path)
    val result = selected.map { normalizeFolderPath(it) }.toMutableSet()

    // Picks the deepest selected ancestor: with {"DCIM/", "DCIM/Camera/"}, toggling
    // "DCIM/Camera/Trip" replaces "DCIM/Camera/" and gives {"DCIM/", "DCIM/Camera/Trip/"}.
    val ancestor = result.filter { existing ->
        existing != normalizedPath &&
            existing != "/" &&
            normalizedPath.startsWith(existing)
    }.maxByOrNull { it.length }
    if (ancestor != null) {
        result.remove(ancestor)
        result.add(normalizedPath)
        return result
    }

    // An already selected folder, or one with a selected descendant, is cleared along with all its
    // descendants, so toggling "DCIM/" on {"DCIM/Camera/"} gives {}; the root clears only itself.
    val hasDescendant = result.any { existing ->
        existing == normalizedPath ||
            (normalizedPath != "/" && existing.startsWith(normalizedPath))
    }
    if (hasDescendant) {
        result.removeAll { existing ->
            existing == normalizedPath ||
                (normalizedPath != "/" && existing.startsWith(normalizedPath))
        }
    } else {
        result.removeAll { existing ->
            normalizedPath != "/" && existing.startsWith(normalizedPath)
        }
        result.add(normalizedPath)
    }
    return result
}

/**
 * 返回文件所在目录及其各级上级目录（不含根目录），由浅到深排列。
 */
fun folderAncestorPaths(path: String): List<String> {
    val normalized = path.replace('\\', '/')
    val relative = normalized.trim('/').split('/').filter { it.isNotBlank() }
    if (relative.isEmpty()) return emptyList()
    // The last segment is taken as the file name, so "DCIM/Camera/a.jpg" yields ["DCIM/",
    // "DCIM/Camera/"] and a bare "a.jpg" yields an empty list.
    val dirSegments = relative.dropLast(1)
    return dirSegments.mapIndexed { index, _ ->
        relative.take(index + 1).joinToString("/", postfix = "/")
    }
}

fun buildFolderTree(paths: Collection<String>): List<FilterFolderNode> {
    val root = MutableNode("", mutableMapOf())
    paths.forEach { raw ->
        val parts = raw.replace('\\', '/').trim('/').split('/').filter { it.isNotBlank() }
        // Paths with no segments become one child under the "/" key, which is later output as the
        // root node.
        if (parts.isEmpty()) {
            root.children.getOrPut("/") { MutableNode("", mutableMapOf()) }
            return@forEach
        }
        var current = root
        parts.forEach { part ->
            current = current.children.getOrPut(part) { MutableNode(part, mutableMapOf()) }
        }
    }
    // Unlike folderAncestorPaths, every segment, including the last, becomes a folder node.
    return root.children.toNodes(prefix = "")
}

/**
 * Builder node keyed by segment name, so repeated paths merge into one branch.
 */
private data class MutableNode(
    val name: String,
    val children: MutableMap<String, MutableNode>,
)

private fun Map<String, MutableNode>.toNodes(prefix: String): List<FilterFolderNode> = entries
    .sortedBy { if (it.key == "/") "" else it.key.lowercase() }
    .map { (name, node) ->
        val path = if (name == "/") "/" else prefix + name + "/"
        FilterFolderNode(
            path = path,
            name = if (name == "/") "" else node.name,
            children = node.children.toNodes(if (name == "/") "" else path),
        )
    }
