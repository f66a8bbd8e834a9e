package app.melderix.common

/** The titles the user keeps; the phone holds the list and each library load brings it back. */
object MyList {
    @Volatile internal var ids: Set<Long> = emptySet()

    fun contains(id: Long) = id in ids

    fun toggle(id: Long) {
        val on = id !in ids
        ids = if (on) ids + id else ids - id
        Api.send("/api/mylist?id=$id&on=${if (on) 1 else 0}")
    }

    fun items(all: List<Media>): List<Media> = all.filter { it.id in ids }
}
