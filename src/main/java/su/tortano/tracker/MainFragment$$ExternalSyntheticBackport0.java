/*
 * Declares an empty final class with no fields, methods or behaviour.
 */
package su.tortano.tracker;

public final class MainFragment$$ExternalSyntheticBackport0 {
}
