// Stand-in for the absent PDF core engine: the undo types the library uses, not the real engine.
package com.bririzo.core.undo.exception;

public class CPDFRedoFailedException extends RuntimeException {

    public CPDFRedoFailedException(String message) {
        super(message);
    }
}
