/*
 * Names the request operations. Only ADD, UPDATE, WRITE and DELETE count as modifications, and all
 * of these except DELETE carry a record to store.
 */
package dac.data;

/** The operations of a database request. */
public enum DatabaseMethod {
    ADD, DELETE, FIRST, GET, GET_RECORD_COUNT, NEXT, GET_NEXT, UPDATE, WRITE,
    GET_MULTIPLE_RECORDS, ACTION, LAST;

    /** True for the methods that store the record given. */
    public boolean isUpdate() {
        return this == ADD || this == UPDATE || this == WRITE;
    }

    /** True for the methods that change a table. */
    public boolean isModification() {
        return isUpdate() || this == DELETE;
    }
}
