package cache

// A plain object to synchronize on.
class LockHolder
