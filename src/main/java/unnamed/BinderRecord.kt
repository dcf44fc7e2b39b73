package unnamed

class BinderRecord(
    packageName: String,
    userId: Int
)
