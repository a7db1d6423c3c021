package com.jalnetra.photo.data

/** Outcome of deleting a public folder. */
enum class PublicFolderDeleteResult {
    Removed,
    NotOnDisk,
    NotEmpty,
    Rejected,
}
