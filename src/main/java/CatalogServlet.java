/*
 * Serves one HTML page that lists the catalog table and offers three input forms, and applies
 * posted changes to the database. doGet only renders the page. doPost sorts the request parameters
 * into add, edit and delete lists by their name prefix. It passes each list to the shared
 * DataBaseConnection as comma-joined attribute and value strings, then renders the page again so
 * the listing shows the result.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import Common.DataBaseConnection;

public class CatalogServlet extends HttpServlet {

	public static final long serialVersionUID = 10241024L;
	/**
	 * Comma-separated column list that drives the SELECT, the fields of the adaugare and editare
	 * forms, and the isAttribute filter in doPost, so a column added here appears in all three.
	 */
	public static final String ALL_ATTRIBUTES = "numar_matricol,"
			+ "nume,prenume,grupa,management,proiect,pregatire_proiect_diploma,"
			+ "sisteme_de_prelucrare_grafica,inteligenta_artificiala,"
			+ "interactiunea_om_calculator,"
			+ "aplicatii_integrate_pentru_intreprinderi,"
			+ "denumire_disciplina1_optional,disciplina1_optional,"
			+ "invatare_automata,sisteme_cad_case,denumire_disciplina2_optional,"
			+ "disciplina2_optional";
	public static final String PRIMARY_KEY = "numar_matricol";
	public static final boolean DEBUG = false;
	/**
	 * Created once in init and shared by every request thread; its database methods are
	 * synchronized, so concurrent requests run their statements one at a time.
	 */
	public DataBaseConnection connection;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		connection = new DataBaseConnection();
	}

	/**
	 * Each field is named operation + "_" + attribute, for example "stergere_numar_matricol", and
	 * the submit button is named after the operation; doPost routes fields by exactly this naming.
	 */
	public String createForm(String attributes, String operation) {
		String htmlText = "";

		htmlText += "<div>";
		htmlText += "<table>";

		// tokenize attributes
		StringTokenizer st = new StringTokenizer(attributes, ",");
		ArrayList<String> tokens = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			tokens.add(st.nextToken());
		}

		for (String token : tokens) {
			htmlText += "<tr>";
			htmlText += "<td>" + token + "</td>";
			htmlText += "<td><input type=text name=" + (operation + "_" + token)
					+ "></td>";
			htmlText += "</tr>";
		}

		htmlText += "</table>";
		htmlText += "<input type=submit name=" + operation + " value="
				+ operation + ">";
		htmlText += "</div>";
		return htmlText;
	}

	public void displayForm(PrintWriter out) {
		out.println("<html>");
		out.println("<head>" + "<title>Catalog</title></head>");
		out.println("<body>");
		out.println("<center>");
		out.println("<h2>Rezultatele obtinute de studentii anului IV C4 "
				+ "ai Facultatii de Automatica si Calculatoare</h2>");
		// All three sub-forms sit inside this one form, so any submit button posts every field;
		// doPost therefore always calls add, update and delete, and the value checks in
		// DataBaseConnection decide which of them actually run.
		out.println("<form action=\"CatalogServlet\" method=\"POST\">");
		out.println(connection.select("catalog", ALL_ATTRIBUTES, "", ""));
		out.println(createForm(ALL_ATTRIBUTES, "adaugare"));
		out.println(createForm(ALL_ATTRIBUTES, "editare"));
		out.println(createForm(PRIMARY_KEY, "stergere"));
		out.println("</form>");
		out.println("</center>");
		out.println("</body></html>");
	}

	/**
	 * Pairs with getValues over the same list, so the nth attribute lines up with the nth value;
	 * an empty list gives "".
	 */
	public String getAttributes(ArrayList<Record> list) {
		String attributes = "";
		for (Record record : list) {
			attributes += (record.getAttribute() + ",");
		}
		int lastIndex = attributes.lastIndexOf(",");
		return attributes
				.substring(0, lastIndex != -1 ? lastIndex : attributes.length());
	}

	public String getValues(ArrayList<Record> list) {
		String values = "";
		for (Record record : list) {
			String value = record.getValue();
			// Blank fields become the marker "invalid", so no empty token reaches the comma split
			// in DataBaseConnection. There, add and delete are skipped if any marker is present,
			// and update skips just that column.
			if (value == null || value.equals("")) {
				value = "invalid";
			}
			values += (value + ",");
		}
		int lastIndex = values.lastIndexOf(",");
		return values.substring(0, lastIndex != -1 ? lastIndex : values.length());
	}

	private static boolean isAttribute(String name) {
		StringTokenizer st = new StringTokenizer(ALL_ATTRIBUTES, ",");
		while (st.hasMoreTokens()) {
			if (st.nextToken().equals(name)) {
				return true;
			}
		}
		return false;
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// attributes-values
		ArrayList<Record> toAdd = new ArrayList<Record>();
		ArrayList<Record> toEdit = new ArrayList<Record>();
		ArrayList<Record> toDelete = new ArrayList<Record>();
		String reqName;

		Enumeration<String> params = request.getParameterNames();
		while (params.hasMoreElements()) {
			reqName = params.nextElement();
			// Takes everything after the first underscore: "editare_nume" gives "nume". The button
			// "editare" has no underscore, so indexOf returns -1 and substring(0) yields
			// "editare", which isAttribute rejects.
			String attribute = reqName.substring(reqName.indexOf("_") + 1);
			if (!isAttribute(attribute)) {
				continue;
			}
			if (reqName.contains("adaugare_")) {
				toAdd.add(new Record(attribute,
						request.getParameter(reqName)));
			}
			if (reqName.contains("editare_")) {
				toEdit.add(new Record(attribute,
						request.getParameter(reqName)));
			}
			if (reqName.contains("stergere_")) {
				toDelete.add(new Record(attribute,
						request.getParameter(reqName)));
			}
		}

		response.setContentType("text/html");
		PrintWriter out = new PrintWriter(response.getWriter());

		// actualizeaza stare baza de date
		connection.add("catalog", getAttributes(toAdd), getValues(toAdd), out);
		connection
				.update("catalog", getAttributes(toEdit), getValues(toEdit), out);
		connection.delete("catalog", getAttributes(toDelete), getValues(toDelete),
				out);

		displayForm(out);
		out.close();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		response.setContentType("text/html");
		PrintWriter out = new PrintWriter(response.getWriter());
		displayForm(out);
		out.close();
	}

}
