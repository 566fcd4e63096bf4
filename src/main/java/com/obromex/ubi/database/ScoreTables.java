/*
 * Holds the DDL and the projection for four score tables: score, score_value, score_component and
 * score_component_value. Each nested class pairs a createSql string with a columns array that
 * lists the same names in the order of the create call. score and score_component are built with
 * createTableWithPrimaryKey, with vehicle_id and _id passed on their own. The two value tables use
 * createTable.
 */
package com.obromex.ubi.database;

import com.obromex.ubi.utils.SqlJsonUtils;

class ScoreTables {

    public static class ScoreTable {

        public static final String createSql = SqlJsonUtils.createTableWithPrimaryKey("score"
                , "vehicle_id INTEGER"
                , new String[]{
                        "driving_rank INTEGER"
                        , "drivers_count INTEGER"
                        , "overall_score REAL"
                        , "scores_contract INTEGER"
                        , "total_speeding_distance REAL"
                });

        public static final String[] columns = new String[]{
                "vehicle_id"
                , "driving_rank"
                , "drivers_count"
                , "overall_score"
                , "scores_contract"
                , "total_speeding_distance"
        };
    }

    /**
     * No key column is passed for this table, and its rows are tied to a vehicle only through
     * vehicle_id, next to a _from/_to text pair and a REAL value.
     */
    public static class ScoreValueTable{
        public static final String createSql = SqlJsonUtils.createTable("score_value"
                , new String[]{
                        "vehicle_id INTEGER"
                        , "_from TEXT"
                        , "_to TEXT"
                        , "value REAL"
                });

        public static final String[] columns = new String[] {
                "vehicle_id"
                , "_from"
                , "_to"
                , "value"
        };
    }

    /**
     * Each row has its own _id and also carries a score_id. score_component_value rows in turn
     * carry a score_component_id.
     */
    public static class ScoreComponentTable{

        public static final String createSql = SqlJsonUtils.createTableWithPrimaryKey("score_component"
                , "_id INTEGER"
                , new String[]{
                        "score_id INTEGER"
                        , "event_type TEXT"
                        , "value INTEGER"
                        , "score_impact REAL"
                });

        public static final String[] columns = new String[] {
                "_id"
                , "score_id"
                , "event_type"
                , "value"
                , "score_impact"
        };
    }

    /**
     * Same four-column shape as score_value, except that rows carry score_component_id in place of
     * vehicle_id.
     */
    public static class ScoreComponentValueTable{

        public static final String createSql = SqlJsonUtils.createTable("score_component_value"
                , new String[]{
                        "score_component_id INTEGER"
                        , "_from TEXT"
                        , "_to TEXT"
                        , "value REAL"
                });

        public static final String[] columns = new String[] {
                "score_component_id"
                , "_from"
                , "_to"
                , "value"
        };
    }


}
