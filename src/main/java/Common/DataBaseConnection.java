/*
 * Wraps JDBC access to a MySQL database, rendering query results as HTML and turning table changes
 * into prepared statements. Each public database method opens a fresh connection, does its work
 * and closes it, so the shared connection field is only meaningful between those two calls. The
 * methods are synchronized so two threads cannot replace that field under each other. select
 * renders rows as an HTML table with escaped cells. add, update and delete take parallel
 * comma-separated attribute and value strings, bind one placeholder per value, and report failures
 * as escaped paragraphs on the given writer.
 */
package Common;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class DataBaseConnection {

	public static final boolean DEBUG = false;
	public static final String PRIMARY_KEY = "numar_matricol";
	
	private String DataBase;
	/**
	 * Reassigned by each openConnection; if getConnection fails, the failure is only printed and
	 * the field keeps its previous value, so the next statement call fails inside that method's
	 * try block.
	 */
	private Connection connection;

	public DataBaseConnection() {
		super();
		DataBase = "jdbc:mysql://localhost/situatie_scolara_4c4?" + "user=root&"
				+ "password=DB_PASSWORD";
		
	}

	public void openConnection() {
		try {
			connection = DriverManager.getConnection(DataBase);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void closeConnection() {
		try {
			connection.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// escapes database text before it is written into the HTML table
	private static String escapeHtml(String text) {
		// SQL NULL columns come back from getString as null and are shown as the text "null".
		if (text == null) {
			return "null";
		}
		// The ampersand is replaced first so the entities produced by the later replacements are
		// not escaped a second time.
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Builds the header row from the attribute names, then one row per result with each column
	 * read by name. where and orderBy are appended only when non-empty, so CatalogServlet's ""
	 * arguments give a plain SELECT. If the query fails, the trace is printed and the caller gets
	 * a header-only table.
	 */
	public synchronized String select(String table, String attributes, String where,
			String orderBy) {
		openConnection();

		String htmlText = "<table border=\"1\">";
		ArrayList<String> tokens = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(attributes, ",");
		while (st.hasMoreTokens()) {
			tokens.add(st.nextToken());
		}

		String command = "SELECT " + attributes + " FROM " + table
				+ ((where == null || where.equals("")) ? "" : " WHERE " + where)
				+ ((orderBy == null || orderBy.equals("")) ? ""
						: " ORDER BY " + orderBy);

		htmlText += "<tr>";
		for (String token : tokens) {
			htmlText += ("<td>" + token + "</td>");
		}
		htmlText += "<td></td>";
		htmlText += "</tr>";

		try {
			Statement statement = connection.createStatement(
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet rs = statement.executeQuery(command);
			while (rs.next()) {
				htmlText += "<tr>";
				for (String token : tokens) {
					htmlText += ("<td>" + escapeHtml(rs.getString(token)) + "</td>");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		htmlText += "</table>";
		closeConnection();
		return htmlText;
	}

	/**
	 * Stops at the first null or "invalid" marker from CatalogServlet.getValues; an empty list
	 * passes.
	 */
	public boolean isValid(ArrayList<String> values) {
		for (String value : values) {
			if (value == null || value.equals("invalid")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * For attributes "a,b" and values "x,y", "INSERT INTO catalog (a, b, " is cut at its last
	 * comma and closed with ") values (". Then "?,?," is cut the same way, giving "INSERT INTO
	 * catalog (a, b) values (?,?);". StringTokenizer drops empty tokens, so the placeholder count
	 * follows the number of non-empty values.
	 */
	public synchronized void add(String table, String attributes, String values,
			PrintWriter out) {
		openConnection();
		ArrayList<String> tokens1 = new ArrayList<String>();
		ArrayList<String> tokens2 = new ArrayList<String>();
		StringTokenizer st1 = new StringTokenizer(attributes, ",");
		StringTokenizer st2 = new StringTokenizer(values, ",");

		// introducere atribute in lista
		while (st1.hasMoreTokens()) {
			tokens1.add(st1.nextToken());
		}
		// introducere valori in lista
		while (st2.hasMoreTokens()) {
			tokens2.add(st2.nextToken());
		}

		if (isValid(tokens2)) {
			String command = ("INSERT INTO " + table) + " (";
			for (String token : tokens1) {
				command += (token + ", ");
			}
			command = command.substring(0, command.lastIndexOf(",")) + ") values (";

			for (String token : tokens2) {
				command += "?,";
			}
			command = command.substring(0, command.lastIndexOf(",")) + ");";

			try {
				PreparedStatement statement = connection.prepareStatement(command,
						ResultSet.TYPE_SCROLL_SENSITIVE,
						ResultSet.CONCUR_READ_ONLY);
				for (int i = 0; i < tokens2.size(); i++) {
					statement.setString(i + 1, tokens2.get(i));
				}
				statement.executeUpdate();

			} catch (Exception e) {
				e.printStackTrace();
				out.println("<p>" + escapeHtml(e.toString()) + "</p>");
			}
		}
		closeConnection();
	}

	/**
	 * Walks attributes and values in pairs and ignores "invalid" values. The numar_matricol pair
	 * goes to WHERE and every other pair to SET. With numar_matricol=7 and nume=X, the result is
	 * "UPDATE catalog SET nume=? WHERE numar_matricol=?;".
	 */
	public synchronized void update(String table, String attributes, String values,
			PrintWriter out) {
		openConnection();
		ArrayList<String> tokens1 = new ArrayList<String>();
		ArrayList<String> tokens2 = new ArrayList<String>();
		StringTokenizer st1 = new StringTokenizer(attributes, ",");
		StringTokenizer st2 = new StringTokenizer(values, ",");

		// introducere atribute in lista
		while (st1.hasMoreTokens()) {
			tokens1.add(st1.nextToken());
		}
		// introducere valori in lista
		while (st2.hasMoreTokens()) {
			tokens2.add(st2.nextToken());
		}

		String command = ("UPDATE " + table) + " SET ";
		String where = " WHERE ";
		boolean updateFlag = false;
		ArrayList<String> setValues = new ArrayList<String>();
		ArrayList<String> whereValues = new ArrayList<String>();

		Iterator<String> it1 = tokens1.iterator();
		Iterator<String> it2 = tokens2.iterator();
		while (it1.hasNext() && it2.hasNext()) {
			String token1 = it1.next();
			String token2 = it2.next();

			if ((token2 != null) && (! token2.equals("invalid"))) {
				if (token1.equals(PRIMARY_KEY)) {
					// conditia WHERE
					where += (token1 + "=?;");
					whereValues.add(token2);
				} else {
					updateFlag = true;
					command += (token1 + "=?, ");
					setValues.add(token2);
				}
			}
		}

		// Only runs when at least one non-key column has a value, so a form with just the key
		// filled in changes nothing.
		if (updateFlag) {
			command = command.substring(0, command.lastIndexOf(",") != -1 ? command.lastIndexOf(",")
					: command.length())
					+ where;

			try {
				PreparedStatement statement = connection.prepareStatement(command,
						ResultSet.TYPE_SCROLL_SENSITIVE,
						ResultSet.CONCUR_READ_ONLY);
				// SET values are bound before WHERE values because their placeholders come first
				// in the statement text.
				int index = 1;
				for (String value : setValues) {
					statement.setString(index++, value);
				}
				for (String value : whereValues) {
					statement.setString(index++, value);
				}
				statement.executeUpdate();

			} catch (Exception e) {
				e.printStackTrace();
				out.println("<p>" + escapeHtml(e.toString()) + "</p>");
			}
		}
		closeConnection();
	}

	/**
	 * Each pair becomes "attr=? AND ", and the text is cut at the last "AND" before ";" is added.
	 * For example, "DELETE FROM catalog WHERE numar_matricol=? AND " becomes "DELETE FROM catalog
	 * WHERE numar_matricol=? ;".
	 */
	public synchronized void delete(String table, String attributes, String values,
			PrintWriter out) {
		openConnection();
		ArrayList<String> tokens1 = new ArrayList<String>();
		ArrayList<String> tokens2 = new ArrayList<String>();
		StringTokenizer st1 = new StringTokenizer(attributes, ",");
		StringTokenizer st2 = new StringTokenizer(values, ",");

		// introducere atribute in lista
		while (st1.hasMoreTokens()) {
			tokens1.add(st1.nextToken());
		}
		// introducere valori in lista
		while (st2.hasMoreTokens()) {
			tokens2.add(st2.nextToken());
		}

		// verificare valori
		if (isValid(tokens2)) {
			String command = ("DELETE FROM " + table) + " WHERE ";
			ArrayList<String> whereValues = new ArrayList<String>();

			Iterator<String> it1 = tokens1.iterator();
			Iterator<String> it2 = tokens2.iterator();
			while (it1.hasNext() && it2.hasNext()) {
				String token1 = it1.next();
				String token2 = it2.next();

				// conditia WHERE
				command += (token1 + "=? AND ");
				whereValues.add(token2);
			}

			command = command.substring(0, command.lastIndexOf("AND") != -1 ? command
					.lastIndexOf("AND") : command.length())
					+ ";";

			try {
				PreparedStatement statement = connection.prepareStatement(command,
						ResultSet.TYPE_SCROLL_SENSITIVE,
						ResultSet.CONCUR_READ_ONLY);
				for (int i = 0; i < whereValues.size(); i++) {
					statement.setString(i + 1, whereValues.get(i));
				}
				statement.executeUpdate();

			} catch (Exception e) {
				e.printStackTrace();
				out.println("<p>" + escapeHtml(e.toString()) + "</p>");
			}
		}
		closeConnection();
	}

}
