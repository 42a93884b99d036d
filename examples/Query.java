/*
 * Runs one SQL query through whichever JDBC driver accepts the URL and prints the result as
 * tab-separated text. It prints a header line of column labels, then one line per row, then each
 * warning of the result set.
 */
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLWarning;

/** Usage: java -cp target/solrero-jdbc-1.0.0.jar examples/Query.java URL SQL [user password] */
public class Query {
    public static void main(String[] args) throws Exception {
        // User and password are passed only when four or more arguments are given; with three
        // arguments the third is ignored and both stay null.
        try (ResultSet result = DriverManager.getConnection(args[0], args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null)
                .createStatement().executeQuery(args[1])) {
            int columns = result.getMetaData().getColumnCount();
            for (int c = 1; c <= columns; c++) {
                System.out.print(result.getMetaData().getColumnLabel(c) + (c < columns ? "\t" : "\n"));
            }
            while (result.next()) {
                for (int c = 1; c <= columns; c++) {
                    System.out.print(result.getString(c) + (c < columns ? "\t" : "\n"));
                }
            }
            for (SQLWarning w = result.getWarnings(); w != null; w = w.getNextWarning()) {
                System.out.println("warning " + w.getSQLState() + ": " + w.getMessage());
            }
        }
    }
}
