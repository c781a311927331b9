/*
 * Redeclaring toString makes its role as the SQL name part of the contract.
 */
package com.symerex.client.personalization.db;

/**
 * A column of a personalization table: toString() is its SQL name, getConstraint() its SQL type.
 */
public interface TableColumn {
    String toString();

    String getConstraint();
}
