/*
 * Counts the words in each object's text and stores that count back into the same table. One
 * connection serves both a query that reads the id and every text column of all rows and, for each
 * row read, an UPDATE that writes the count into the words-number column. Any SQLException is
 * printed and the method returns.
 */
package cz.cuni.cbrecommender.util;

import cz.cuni.cbrecommender.database.Column;
import cz.cuni.cbrecommender.database.DatabaseConnection;
import cz.cuni.cbrecommender.database.ObjectsTable;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class DataPreparation {
    
    // this function is used to store the number of words in objects description
    public static void storeObjectWordsNumber(){
        try (Connection con = DatabaseConnection.connectToDB()) {
            
            Column[] textColumns = ObjectsTable.getAllTextColumns();
            // Seeding the builder with the id column makes the length check always true, so a
            // comma goes before each text column, e.g. "id, title, desc".
            StringBuilder textColumnNames = new StringBuilder(ObjectsTable.getIdColumn().getShortName());
            for(Column tc : textColumns){
               // concatenate columns with the information to tokenize 
               if(textColumnNames.length() > 0)
                    textColumnNames.append(", ");
               textColumnNames.append(tc.getShortName());                  
                    
            }          

            // The id column comes first, so the column list is never empty.
            String textColumnQuery = "SELECT " + textColumnNames.toString()
                                            + " FROM " + ObjectsTable.getTableName();
            Statement objectsInfoStatement = con.createStatement();
            ResultSet rs = objectsInfoStatement.executeQuery(textColumnQuery);
            ResultSetMetaData rsmd = rs.getMetaData();
            while(rs.next()){
                // The object id is the first selected column; the text columns from 2 onward are
                // counted as words.
                Integer objectId = rs.getInt(1);
                StringBuilder objectInfo = new StringBuilder();
                for (int colNum = 2; colNum <= rsmd.getColumnCount(); colNum++) {
                    // Each text value is followed by a space, so values from adjacent columns
                    // never merge into one word.
                    objectInfo.append(rs.getString(colNum)).append(" ");
                }
                // A break is either a punctuation mark with any whitespace around it or a run of
                // whitespace; String.split drops trailing empty strings. For example, "Red fox.
                // Runs " gives Red, fox and Runs, so 3 words.
                String[] words = objectInfo.toString().
                        split("(\\s*(;|\\.|,|:|'|\\-)\\s*)|(\\s+)");
               
                int objectWordsNumber = words.length;
                // update actual object
                Statement bookUpdateStatement = con.createStatement();
                // The count and id are ints, so they go into the SQL text unquoted.
                String updateRowSQL = "UPDATE " + ObjectsTable.getTableName() + 
                                      " SET " + ObjectsTable.getWordsNumberColumn().getShortName() + 
                                      " = " +  objectWordsNumber  +
                                      " WHERE " + ObjectsTable.getIdColumn().getShortName() + 
                                      " = " + objectId ;

                bookUpdateStatement.executeUpdate(updateRowSQL);
                // A new update statement is made and closed for each row, while the outer result
                // set stays open.
                bookUpdateStatement.close();
            }

        } catch (SQLException e) {
				e.printStackTrace();
        }    

    }

}
