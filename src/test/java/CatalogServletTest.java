/*
 * Exercises CatalogServlet end to end against a live catalog table. Rows keyed TEST... are
 * inserted directly, the servlet is driven through mocked requests and responses, and outcomes are
 * checked with direct queries. Every test starts and ends by deleting those rows. The post helper
 * sends every form field, mostly empty, so the servlet must pick out which form part was filled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Drives CatalogServlet against the MariaDB server that db/start.sh starts.
public class CatalogServletTest {

	private CatalogServlet servlet;
	private Connection db;

	@Before
	public void setUp() throws Exception {
		servlet = new CatalogServlet();
		servlet.init(mock(ServletConfig.class));
		db = DriverManager.getConnection("jdbc:mysql://localhost/situatie_scolara_4c4?user=root&password=DB_PASSWORD");
		// Clears TEST rows left behind by an earlier run that stopped before its own tearDown.
		tearDown();
	}

	@After
	public void tearDown() throws Exception {
		// Only keys starting with TEST are removed, so other rows in the table stay.
		db.createStatement().executeUpdate("DELETE FROM catalog WHERE numar_matricol LIKE 'TEST%'");
	}

	private void insert(String numarMatricol, String nume, String prenume) throws Exception {
		PreparedStatement statement = db.prepareStatement(
				"INSERT INTO catalog (numar_matricol, nume, prenume) VALUES (?, ?, ?)");
		statement.setString(1, numarMatricol);
		statement.setString(2, nume);
		statement.setString(3, prenume);
		statement.executeUpdate();
	}

	private String field(String numarMatricol, String attribute) throws Exception {
		PreparedStatement statement = db.prepareStatement(
				"SELECT " + attribute + " FROM catalog WHERE numar_matricol = ?");
		statement.setString(1, numarMatricol);
		ResultSet rs = statement.executeQuery();
		// "no row" lets tests assert that a row is absent.
		return rs.next() ? rs.getString(1) : "no row";
	}

	private HttpServletResponse response(StringWriter page) throws Exception {
		HttpServletResponse response = mock(HttpServletResponse.class);
		// Whatever the servlet prints lands in page, which the tests then search.
		when(response.getWriter()).thenReturn(new PrintWriter(page));
		return response;
	}

	// posts every field of the three form parts, as a browser does; the ones not given are empty
	private void post(String... filled) throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// Keys follow ALL_ATTRIBUTES order under each prefix; the LinkedHashMap keeps that order
		// in getParameterNames.
		for (String operation : new String[] { "adaugare", "editare" }) {
			StringTokenizer st = new StringTokenizer(CatalogServlet.ALL_ATTRIBUTES, ",");
			while (st.hasMoreTokens()) {
				params.put(operation + "_" + st.nextToken(), "");
			}
		}
		params.put("stergere_numar_matricol", "");
		// filled holds name/value pairs that overwrite the empty defaults; an odd count would
		// index past the array.
		for (int i = 0; i < filled.length; i += 2) {
			params.put(filled[i], filled[i + 1]);
		}
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getParameterNames()).thenReturn(Collections.enumeration(params.keySet()));
		for (Map.Entry<String, String> param : params.entrySet()) {
			when(request.getParameter(param.getKey())).thenReturn(param.getValue());
		}
		servlet.doPost(request, response(new StringWriter()));
	}

	private String[] adaugare(String numarMatricol) {
		StringTokenizer st = new StringTokenizer(CatalogServlet.ALL_ATTRIBUTES, ",");
		// Each attribute gets its index as value: i=2 gives the second attribute "1", which is why
		// nume reads "1" below.
		String[] filled = new String[2 * st.countTokens()];
		for (int i = 0; i < filled.length; i += 2) {
			filled[i] = "adaugare_" + st.nextToken();
			filled[i + 1] = String.valueOf(i / 2);
		}
		// The first attribute's value is replaced by the given key, so the row can be found by
		// numar_matricol.
		filled[1] = numarMatricol;
		return filled;
	}

	@Test
	public void viewShowsRowsEscapedAndTheThreeFormParts() throws Exception {
		insert("TEST1", "Pop<&>", "Ion");
		StringWriter page = new StringWriter();
		servlet.doGet(mock(HttpServletRequest.class), response(page));
		// The <, & and > in the name must come out as entities.
		assertTrue(page.toString().contains("<td>TEST1</td><td>Pop&lt;&amp;&gt;</td><td>Ion</td>"));
		assertTrue(page.toString().contains("name=adaugare_disciplina2_optional"));
		assertTrue(page.toString().contains("name=editare_numar_matricol"));
		assertTrue(page.toString().contains("name=stergere_numar_matricol"));

		// requests served at once share the servlet's one DataBaseConnection
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<StringWriter> pages = new ArrayList<StringWriter>();
		for (int i = 0; i < 200; i++) {
			pages.add(new StringWriter());
			HttpServletResponse response = response(pages.get(i));
			// A null request is passed, and the response is built outside the lambda so each task
			// writes its own page.
			pool.submit(() -> { servlet.doGet(null, response); return null; });
		}
		pool.shutdown();
		// Pages unfinished after a minute would fail the checks below.
		pool.awaitTermination(1, TimeUnit.MINUTES);
		for (StringWriter concurrentPage : pages) {
			assertTrue(concurrentPage.toString().contains("<td>TEST1</td>"));
		}
	}

	@Test
	public void addInsertsAFilledRowAndNothingWhenAFieldIsEmpty() throws Exception {
		post(adaugare("TEST2"));
		assertEquals("1", field("TEST2", "nume"));
		assertEquals("16", field("TEST2", "disciplina2_optional"));

		String[] filled = adaugare("TEST3");
		// Index 5 holds the third attribute's value; blanking it must make the add insert nothing.
		filled[5] = "";
		post(filled);
		assertEquals("no row", field("TEST3", "nume"));
	}

	@Test
	public void editChangesOnlyTheFilledFieldsOfThatRow() throws Exception {
		insert("TEST4", "Pop", "Ion");
		insert("TEST5", "Pop", "Ana");
		// Fields left empty must keep their stored values, as prenume shows.
		post("editare_numar_matricol", "TEST4", "editare_nume", "Popa", "editare_management", "9");
		assertEquals("Popa", field("TEST4", "nume"));
		assertEquals("9", field("TEST4", "management"));
		assertEquals("Ion", field("TEST4", "prenume"));
		assertEquals("Pop", field("TEST5", "nume"));
	}

	@Test
	public void deleteRemovesOnlyThatRow() throws Exception {
		insert("TEST6", "Pop", "Ion");
		insert("TEST7", "Pop", "Ana");
		post("stergere_numar_matricol", "TEST6");
		assertEquals("no row", field("TEST6", "nume"));
		assertEquals("Pop", field("TEST7", "nume"));

		// With every field empty, no operation may touch TEST7.
		post();
		assertEquals("Pop", field("TEST7", "nume"));
	}
}
