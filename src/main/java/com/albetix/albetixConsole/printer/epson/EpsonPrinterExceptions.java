/*
 * Wraps an Epos2 driver exception in a checked exception whose class names the printing step that
 * failed, so error reports can tell the steps apart. ExceptionType lists the steps, and create
 * maps each type to its own subclass, which keeps the driver exception as its cause.
 * EpsonPrinter's toEpsonException calls create only for a raw Epos2Exception, and it uses the type
 * for the step that was running.
 */
package com.albetix.albetixConsole.printer.epson;

import com.epson.epos2.Epos2Exception;

/**
 * Abstract only so that it cannot be instantiated; it serves as a holder for the enum, the
 * exception classes and the factory.
 */
public abstract class EpsonPrinterExceptions {
    /**
     * Each constant needs a matching subclass and a case in create, because a constant without a
     * case makes create return null.
     */
    public enum ExceptionType {
        Epos2SearchExceptionType,
        Epos2AddBitmapExceptionType,
        Epos2CreateBitmapReceiptDataExceptionType,
        Epos2InitializeObjectExceptionType,
        Epos2PrintDataDisconnectExceptionType,
        Epos2PrintDataSendDataExceptionType,
        Epos2SendPrintRequestExceptionType,
        Epos2ConnectPrinterConnectExceptionType,
        Epos2ConnectPrinterBeginTransactionExceptionType,
        Epos2ConnectPrinterDisconnectExceptionType,
        Epos2DisonnectPrinterEndTransactionExceptionType,
        Epos2DisconnectPrinterExceptionType,
        Epos2DestroyExceptionType
    }

    /**
     * The driver exception is passed on as the cause, so its error status can still be reached
     * through getCause.
     */
    public abstract static class EpsonPrinterException extends Exception {
        public EpsonPrinterException(Epos2Exception e) {
            super(e);
        }
    }

    /**
     * Like each subclass below, it adds no state of its own and differs only in the class name
     * that appears in reports.
     */
    public static class Epos2SearchException extends EpsonPrinterException {
        public Epos2SearchException(Epos2Exception e) {
            super(e);
        }
    }

    public static class Epos2AddBitmapException extends EpsonPrinterException {
        public Epos2AddBitmapException(Epos2Exception e) {
            super(e);
        }
    }

    public static class Epos2CreateBitmapReceiptDataException extends EpsonPrinterException {
        public Epos2CreateBitmapReceiptDataException(Epos2Exception e) {
            super(e);
        }
    }

    public static class Epos2InitializeObjectException extends EpsonPrinterException {
        public Epos2InitializeObjectException(Epos2Exception e) {
            super(e);
        }
    }

    public static class Epos2PrintDataDisconnectException extends EpsonPrinterException {
        public Epos2PrintDataDisconnectException(Epos2Exception e) {
            super(e);
        }
    }

    public static class Epos2PrintDataSendDataException extends EpsonPrinterException {
        public Epos2PrintDataSendDataException(Epos2Exception e) {
            super(e);
        }
    }

    public static class Epos2SendPrintRequestException extends EpsonPrinterException {
        public Epos2SendPrintRequestException(Epos2Exception e) {
            super(e);
        }
    }

    public static class Epos2ConnectPrinterConnectException extends EpsonPrinterException {
        public Epos2ConnectPrinterConnectException(Epos2Exception e) {
            super(e);
        }
    }

    public static class Epos2ConnectPrinterBeginTransactionException extends EpsonPrinterException {
        public Epos2ConnectPrinterBeginTransactionException(Epos2Exception e) {
            super(e);
        }
    }

    public static class Epos2ConnectPrinterDisconnectException extends EpsonPrinterException {
        public Epos2ConnectPrinterDisconnectException(Epos2Exception e) {
            super(e);
        }
    }

    public static class Epos2DisonnectPrinterEndTransactionException extends EpsonPrinterException {
        public Epos2DisonnectPrinterEndTransactionException(Epos2Exception e) {
            super(e);
        }
    }

    public static class Epos2DisconnectPrinterException extends EpsonPrinterException {
        public Epos2DisconnectPrinterException(Epos2Exception e) {
            super(e);
        }
    }

    public static class Epos2DestroyException extends EpsonPrinterException {
        public Epos2DestroyException(Epos2Exception e) {
            super(e);
        }
    }

    /**
     * Returns null when either argument is null. For example, create(e,
     * Epos2AddBitmapExceptionType) gives an Epos2AddBitmapException whose getCause() is e.
     */
    public static EpsonPrinterException create(Epos2Exception e, ExceptionType type) {
        if (e == null || type == null) {
            return null;
        }

        // All thirteen constants have a case, so each valid type produces a new instance that
        // wraps the same driver exception.
        switch (type) {
            case Epos2SearchExceptionType:
                return new Epos2SearchException(e);
            case Epos2AddBitmapExceptionType:
                return new Epos2AddBitmapException(e);
            case Epos2CreateBitmapReceiptDataExceptionType:
                return new Epos2CreateBitmapReceiptDataException(e);
            case Epos2InitializeObjectExceptionType:
                return new Epos2InitializeObjectException(e);
            case Epos2PrintDataDisconnectExceptionType:
                return new Epos2PrintDataDisconnectException(e);
            case Epos2PrintDataSendDataExceptionType:
                return new Epos2PrintDataSendDataException(e);
            case Epos2SendPrintRequestExceptionType:
                return new Epos2SendPrintRequestException(e);
            case Epos2ConnectPrinterConnectExceptionType:
                return new Epos2ConnectPrinterConnectException(e);
            case Epos2ConnectPrinterBeginTransactionExceptionType:
                return new Epos2ConnectPrinterBeginTransactionException(e);
            case Epos2ConnectPrinterDisconnectExceptionType:
                return new Epos2ConnectPrinterDisconnectException(e);
            case Epos2DisonnectPrinterEndTransactionExceptionType:
                return new Epos2DisonnectPrinterEndTransactionException(e);
            case Epos2DisconnectPrinterExceptionType:
                return new Epos2DisconnectPrinterException(e);
            case Epos2DestroyExceptionType:
                return new Epos2DestroyException(e);
        }

        // Java requires a return after a switch over an enum that has no default; with every
        // constant covered, this line is reached only if a constant is added without a case.
        return null;
    }
}
