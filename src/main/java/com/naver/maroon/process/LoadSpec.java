package com.naver.maroon.process;

import com.naver.maroon.feature.FeatureType;

public class LoadSpec extends StoreSpec {

    /**
     * How the load operation behaves when a layer of the same name already
     * exists in the data store
     */
    public enum WriteType {
        /**
         * Causes the load operation to fail if there already is a layer that
         * matches the file's descriptor
         */
        FAIL_IF_ALREADY_EXIST,
        /**
         * Causes the load operation to append to the matching layer to if there
         * exists such a layer. If no such layer exists, a new layer will be
         * defined and used as the target.
         */
        TRY_APPEND_TO_EXIST_TYPE,
        /**
         * Causes the load to recreate layer with same name
         */
        RECREATE_IF_ALREADY_EXIST;
    };

    /**
     * The transactional behavior of the load operation.
     */
    public enum TransactionType {
        /**
         * Transaction is performed atomically.
         */
        FULLY_ATOMIC,
        /**
         * Whether to allow partially committed data to remain in the data
         * store in case of an error.
         */
        ALLOW_COMMIT_BUFFER;
    }

    /**
     * Whether to stop the entire batch operation upon first error occur or to
     * log the error and continue.
     * 
     */
    public enum ErrorHandling {
        /**
         * Constant names are what name() and valueOf() use, so their spelling must stay as it is
         * for anything stored or passed by name.
         */
        STOP_ON_ERROR, CONTINUE, CONITNUE_AND_RETURN_FEATURES_ON_COMPLETE;
    }

    /**
     * Which parts of erroneous records are logged
     * 
     */
    public enum ErrorLogging {
        ID_ONLY, ATTRUBTE_ONLY, ATTRIBUTE_AND_GEOMETRY;
    }

    /**
     * Without setters the spec fails on an existing layer, is fully atomic, stops at the first
     * error and logs IDs only.
     */
    private WriteType fWriteType = WriteType.FAIL_IF_ALREADY_EXIST;

    private TransactionType fTransactionType = TransactionType.FULLY_ATOMIC;

    private ErrorHandling fErrorHandling = ErrorHandling.STOP_ON_ERROR;

    private ErrorLogging fErrorLogging = ErrorLogging.ID_ONLY;

    /**
     * No default; stays null until setTargetType is called.
     */
    private FeatureType fTargetType;

    /**
     * Leaves every field at the defaults declared above.
     */
    public LoadSpec() {
        ;
    }

    public WriteType getWriteType() {
        return fWriteType;
    }

    public void setWriteType(WriteType writeType) {
        // No null check; setters store whatever is passed.
        fWriteType = writeType;
    }

    public TransactionType getTransactionType() {
        return fTransactionType;
    }

    public void setTransactionType(TransactionType transactionType) {
        fTransactionType = transactionType;
    }

    public ErrorHandling getErrorHandling() {
        return fErrorHandling;
    }

    public void setErrorHandling(ErrorHandling errorHandling) {
        fErrorHandling = errorHandling;
    }

    public ErrorLogging getErrorLogging() {
        return fErrorLogging;
    }

    public void setErrorLogging(ErrorLogging errorLogging) {
        fErrorLogging = errorLogging;
    }

    public FeatureType getTargetType() {
        return fTargetType;
    }

    public void setTargetType(FeatureType targetType) {
        fTargetType = targetType;
    }
}
