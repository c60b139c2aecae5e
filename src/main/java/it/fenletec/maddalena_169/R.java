package it.fenletec.maddalena_169;

public final class R {
    private R() {
    }
}
