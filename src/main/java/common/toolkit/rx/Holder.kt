package common.toolkit.rx

/** Wraps a possibly-null value so it can travel through an Rx stream. */
class Holder<T>(val value: T)
