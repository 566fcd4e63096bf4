/*
 * Builds SQL statement strings by joining caller-supplied names and column definitions, and
 * converts string lists to and from a JSON object that holds them under the key "array". The
 * String[]... overloads flatten their arrays with flattenColumns and pass the result to the
 * String... versions, so both forms give the same text. Column strings are inserted verbatim, so
 * each one must already carry its type.
 */
package com.obromex.ubi.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities for writing common SQL statement data, such as "CREATE TABLE", and for converting
 * lists of strings to and from json.
 */
public class SqlJsonUtils {

    /**
     * Creates a CREATE TABLE statement with the given name, primary key column and other columns
     */
    public static String createTableWithPrimaryKey(String tableName, String primaryKey, String... column) {
        // Example: ("t", "id INTEGER", "name TEXT", "age INT") builds "CREATE TABLE t (id INTEGER
        // PRIMARY KEY", then adds ", name TEXT , age INT" and ")". The result is "CREATE TABLE t
        // (id INTEGER PRIMARY KEY, name TEXT , age INT)".
        String createStatement = "CREATE TABLE " + tableName + " (" + primaryKey + " PRIMARY KEY";

        if (column.length > 0) {
            createStatement += ", ";
            for (int i = 0; i < column.length - 1; i++) {
                createStatement += column[i] + " , ";
            }
            createStatement += column[column.length - 1];
        }

        createStatement += ")";
        return createStatement;
    }

    public static String createTable(String tableName, String... column) {
        // With no columns the result is "CREATE TABLE t ()". Otherwise the columns are joined with
        // " , ".
        String createStatement = "CREATE TABLE " + tableName + " (";

        if (column.length > 0) {
            for (int i = 0; i < column.length - 1; i++) {
                createStatement += column[i] + " , ";
            }
            createStatement += column[column.length - 1];
        }

        createStatement += ")";
        return createStatement;
    }

    /**
     * Creates a table with the given name and columns, and a primary key constraint on the given
     * column.
     */
    public static String createTableWithPrimaryKey(String tableName, String primaryKey, String[]... columns) {
        // flattenColumns returns one String[], which Java passes as the whole varargs array of the
        // String... overload. A caller passing a single String[] also resolves directly to that
        // overload.
        return createTableWithPrimaryKey(tableName, primaryKey, flattenColumns(columns));
    }

    /**
     * Creates a table with the given name and columns, and a composite primary key constraint
     * on the given two columns
     */
    public static String createTableWithCompositeKey(
            String tableName,
            String primaryKey1Name,
            String primaryKey1Type,
            String primaryKey2Name,
            String primaryKey2Type,
            String... otherColumns) {
        // Each name and type are joined with no separator, so the type needs a leading space. For
        // example, ("t", "a", " INT", "b", " TEXT", "c REAL") gives "CREATE TABLE t (a INT , b
        // TEXT , c REAL, PRIMARY KEY (a , b) )".
        String statement = "CREATE TABLE " + tableName + " ("
                + primaryKey1Name
                + primaryKey1Type
                + " , "
                + primaryKey2Name
                + primaryKey2Type;
        if (otherColumns.length > 0) {
            for (int i = 0; i < otherColumns.length - 1; i++) {
                statement += " , " + otherColumns[i];
            }
            statement += " , " + otherColumns[otherColumns.length - 1];
        }
        statement += ", PRIMARY KEY (" + primaryKey1Name + " , " + primaryKey2Name + ") )";
        return statement;
    }

    public static String createTableWithCompositeKey(
            String tableName,
            String primaryKey1Name,
            String primaryKey1Type,
            String primaryKey2Name,
            String primaryKey2Type,
            String[]... otherColumns) {
        return createTableWithCompositeKey(tableName, primaryKey1Name, primaryKey1Type, primaryKey2Name, primaryKey2Type, flattenColumns(otherColumns));
    }


    /**
     * Returns an array with the contents of all of the arrays.
     */
    public static String[] flattenColumns(String[]... arrays) {
        List<String> list = new ArrayList<>();
        for (String[] s : arrays) {
            Collections.addAll(list, s);
        }
        // Order is kept: the arrays in argument order, and each array's elements in order. Passing
        // no arrays gives an empty array.
        return list.toArray(new String[list.size()]);
    }

    /**
     * Wraps the list as an object, so ["a","b"] becomes {"array":["a","b"]}, the shape fromJson
     * reads.
     */
    public static String toJson(List<String> ints) {
        JSONArray arr = new JSONArray();
        for (String i : ints) {
            arr.put(i);
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("array", arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public static List<String> fromJson(String json) {
        JSONObject obj;
        try {
            obj = new JSONObject(json);
        } catch (JSONException ex) {
            ex.printStackTrace();
            obj = null;
        }
        // Malformed JSON or a missing "array" key gives an empty list, never null.
        JSONArray arr = obj != null ? obj.optJSONArray("array") : null;
        List<String> out = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                out.add(arr.optString(i));
            }
        }
        return out;
    }

    /**
     * Creates an sql INSERT statement for insertion into a table with the given name and columns
     */
    public static String createInsertStatement(String verb, String tableName, String[] columns) {
        // The verb is written as given before INTO, for example "INSERT OR REPLACE". Columns
        // {"a","b"} give "INSERT INTO t (a,b) VALUES (?, ?);", with one placeholder per column,
        // bound in column order.
        StringBuilder statement = new StringBuilder(verb + " INTO " + tableName + " (");
        int columnLength = columns.length;
        for (int i = 0; i < columnLength; i++) {
            statement.append(columns[i]);
            if (i < columnLength - 1) {
                statement.append(",");
            }
        }
        statement.append(") VALUES (");
        for (int i = 0; i < columnLength; i++) {
            statement.append("?");
            if (i < columnLength - 1) {
                statement.append(", ");
            }
        }
        statement.append(");");
        return statement.toString();

    }

    /**
     * {"a","b","c"} gives "a , b , c", and an empty array gives "".
     */
    public static String joinColumns(String[] columns) {
        StringBuilder builder = new StringBuilder();
        if (columns.length > 0) {
            builder.append(columns[0]);
        }
        for (int i = 1; i < columns.length; i ++) {
            builder.append(" , ");
            builder.append(columns[i]);
        }
        return builder.toString();
    }
}
