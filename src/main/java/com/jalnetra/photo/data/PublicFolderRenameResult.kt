/*
 * Outcomes that a public folder rename can report to callers.
 */
package com.jalnetra.photo.data

enum class PublicFolderRenameResult { Renamed, NotOnDisk, NameTaken, Rejected, Failed }
