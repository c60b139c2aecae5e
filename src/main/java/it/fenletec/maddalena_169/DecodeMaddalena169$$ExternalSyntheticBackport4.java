/*
 * An empty final class with no fields, methods or behavior.
 */
package it.fenletec.maddalena_169;

public final /* synthetic */ class DecodeMaddalena169$$ExternalSyntheticBackport4 {
}
