/*
 * Stands in for the maker's backend, which can't be had here: a small HTTP server (JDK only) that answers every
 * request of the app from the XML files of a data folder, and writes the app's changes back to them.
 *   java stubs/server/backend/BackendServer.java stubs/server/data [port]      (port 8765 by default)
 * Tests: BackendServer s = BackendServer.start(dataDir, port); ... s.stop();
 * Data folder: <entity>.xml = <data><item id="…">fields…</item>…</data> (entity = page name without ".do" and "_app",
 * or the model of model.do, lower case); media files are served by their path relative to the folder.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BackendServer {

	/** Entities answered as one document: the children of the first matching item under <data>. */
	private static final Set<String> DOCUMENTI = Set.of("evento", "app", "eposter", "programma", "liberatoria");
	/** Sections reported by modifiche.do: code, entities whose file dates it; first the event's, then the app's. */
	private static final String[][] SEZIONI_EVENTO = {{"HOME", "evento"}, {"MENU_EVENTO", "menuevento"},
			{"INFORMAZIONI", "informazioni"}, {"LUOGHI", "luoghi"}, {"ESPOSITORI", "espositori"}, {"EPOSTER", "eposter"},
			{"PROGRAMMA", "programma"}, {"PROGRAMMA_CARTACEO", "programmacartaceo", "modificheprogramma"},
			{"NEWS_EVENTO", "news"}, {"ADVERTISING_EVENTO", "advertising"}};
	private static final String[][] SEZIONI_APP = {{"DATI_APP", "app"}, {"MENU_APP", "menuapp"}, {"LISTA_EVENTI", "eventi"},
			{"INFORMAZIONI", "informazioni"}, {"LUOGHI", "luoghi"}, {"NEWS_APP", "news"}, {"ADVERTISING_APP", "advertising"}};
	private static final String NULLO = "#_IS_NULL_#";

	private final Path dir;
	private final HttpServer http;
	/** The data writes absolute URLs of this server as "{server}/…"; answers carry its real address. */
	private final String base;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Integer> richieste = new java.util.HashMap<>();

	private BackendServer(Path dir, int port) throws IOException {
		this.dir = dir.toAbsolutePath().normalize();
		base = "http://localhost:" + port;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::gestisci);
		http.start();
	}

	public static BackendServer start(Path dataDir, int port) throws IOException {
		return new BackendServer(dataDir, port);
	}

	/** How many requests a page (e.g. "programmacartaceo.do") or file has had. */
	public synchronized int richieste(String pagina) {
		return richieste.getOrDefault(pagina, 0);
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		Path d = Paths.get(args.length > 0 ? args[0] : "stubs/server/data");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
		start(d, port);
		System.out.println("Backend stand-in on http://localhost:" + port + "/ with data " + d.toAbsolutePath());
	}

	private record Risposta(String tipo, byte[] dati) {
		static Risposta testo(String s) {
			return new Risposta(s.startsWith("<") ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
		}
	}

	private synchronized void gestisci(HttpExchange ex) throws IOException {
		Risposta r;
		int codice = 200;
		try {
			byte[] corpo = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getRawPath().substring(1);
			richieste.merge(path, 1, Integer::sum);
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (path.endsWith(".do"))
				r = rispondi(path.substring(0, path.length() - 3), q, corpo, ex.getRequestHeaders().getFirst("Content-Type"));
			else if (path.endsWith("tc_dr.asp"))
				r = plist(q.getOrDefault("id", ""));
			else
				r = file(URLDecoder.decode(path, StandardCharsets.UTF_8));
			if (r == null) {
				codice = 404;
				r = Risposta.testo("not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			codice = 500;
			r = Risposta.testo("error: " + e);
		}
		if (r.tipo().startsWith("text/"))
			r = new Risposta(r.tipo(), new String(r.dati(), StandardCharsets.UTF_8).replace("{server}", base).getBytes(StandardCharsets.UTF_8));
		ex.getResponseHeaders().set("Content-Type", r.tipo());
		ex.sendResponseHeaders(codice, r.dati().length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(r.dati());
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw != null)
			for (String p : raw.split("&")) {
				int i = p.indexOf('=');
				if (!p.isEmpty())
					q.put(decodifica(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : decodifica(p.substring(i + 1)));
			}
		return q;
	}

	private static String decodifica(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private Risposta file(String relativo) throws IOException {
		Path p = dir.resolve(relativo).normalize();
		if (!p.startsWith(dir) || !Files.isRegularFile(p))
			return null;
		String n = p.getFileName().toString().toLowerCase();
		String tipo = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") ? "image/jpeg" : n.endsWith(".pdf") ? "application/pdf"
				: n.endsWith(".xml") ? "text/xml; charset=UTF-8" : n.endsWith(".html") ? "text/html; charset=UTF-8" : "application/octet-stream";
		return new Risposta(tipo, Files.readAllBytes(p));
	}

	private Risposta rispondi(String pagina, Map<String, String> q, byte[] corpo, String contentType) throws Exception {
		String e = "model".equals(pagina) ? q.getOrDefault("model", "").toLowerCase() : pagina.replaceFirst("_app$", "");
		String fun = q.getOrDefault("fun", "getAll");
		if (!e.matches("\\w+"))
			return null;
		if ("getImg".equals(fun))
			return file(q.getOrDefault("_PATH", ""));
		if ("getFile".equals(fun))
			return file("media/help.png");
		byte[] foto = contentType != null && contentType.startsWith("multipart/") ? parteFile(corpo, contentType) : null;
		boolean scrittura = "upd".equals(fun) || "insertFromApp".equals(fun) || "uploadFotoFromApp".equals(fun);
		switch (e + (scrittura ? ":w" : ":r")) {
			case "partecipanti:r": return Risposta.testo(utente(q, fun));
			case "partecipanti:w": return Risposta.testo(registra(q));
			case "token:w": return Risposta.testo(token(q));
			case "accesscode:w": return Risposta.testo(aggiungiAccesscode(q));
			case "gruppi:r": return Risposta.testo(gruppi(q));
			case "modifiche:r": return Risposta.testo(modifiche(q));
			case "programmacartaceo:r": return new Risposta("application/zip", zipProgramma(q));
			case "modificheprogramma:r": return Risposta.testo(modificheProgramma(q));
			case "messaggi:r": return Risposta.testo(riceviMessaggi(q));
			case "messaggi:w": return Risposta.testo(scriviMessaggio(q));
			case "contatti:r": return Risposta.testo(contatti(q));
			case "statoutente:r": return Risposta.testo(stato(q));
			case "statoutente:w": return Risposta.testo(cambiaStato(q));
			case "domandediscussione:w": case "domandeeposter:w":
				scrivi(e, q, null);
				return Risposta.testo("<data><message>Domanda inviata con successo</message></data>");
			case "valutazioni:w": return Risposta.testo(valuta(q));
			case "relazioni:r": if ("SITUAZIONESALA".equals(q.get("sprq"))) return Risposta.testo(situazioneSale(q)); break;
			case "surveyrispostedate:w": q.put("_ID_RISPOSTE", q.getOrDefault("IdRisposte", "")); break;
			case "rolls:r": return Risposta.testo(rolls(q));
			case "rolls:w": return Risposta.testo(scriviRoll(q));
			case "fotomanager:r": return Risposta.testo(fotoManager(q));
			case "analytics_log:w": return Risposta.testo(analytics(corpo));
		}
		if (scrittura) {
			String[] a = scrivi(e, q, foto);
			return Risposta.testo(azione(a[0], a[1], a[2]));
		}
		List<Element> trovati = filtra(carica(e), q);
		if (DOCUMENTI.contains(e))
			return Risposta.testo(trovati.isEmpty() ? ("liberatoria".equals(e) ? "<data><Id/></data>" : "<data/>") : documento(trovati.get(0)));
		return Risposta.testo(lista(trovati));
	}

	// ---- XML store ----

	private Path percorso(String entita) {
		return dir.resolve(entita + ".xml");
	}

	private Document carica(String entita) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setCoalescing(true);
		Path p = percorso(entita);
		Document d;
		if (Files.exists(p)) {
			d = f.newDocumentBuilder().parse(p.toFile());
			compatta(d.getDocumentElement());
		} else {
			d = f.newDocumentBuilder().newDocument();
			d.appendChild(d.createElement("data"));
		}
		return d;
	}

	/** Drops the whitespace between elements, so that every reply is compact. */
	private static void compatta(Node n) {
		boolean haElementi = false;
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			haElementi |= c.getNodeType() == Node.ELEMENT_NODE;
		for (Node c = n.getFirstChild(); c != null; ) {
			Node next = c.getNextSibling();
			if (c.getNodeType() == Node.ELEMENT_NODE)
				compatta(c);
			else if (haElementi && c.getNodeType() == Node.TEXT_NODE && c.getTextContent().isBlank())
				n.removeChild(c);
			c = next;
		}
	}

	private void salva(String entita, Document d) throws Exception {
		Files.writeString(percorso(entita), xml(d.getDocumentElement(), true));
	}

	private static String xml(Node n) throws Exception {
		return xml(n, false);
	}

	/** Replies are compact; the data files are written indented, to stay readable. */
	private static String xml(Node n, boolean indenta) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.setOutputProperty(OutputKeys.INDENT, indenta ? "yes" : "no");
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "1");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(n), new StreamResult(w));
		return w.toString();
	}

	private static List<Element> elementi(Node padre) {
		List<Element> l = new ArrayList<>();
		for (Node c = padre.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE)
				l.add((Element) c);
		return l;
	}

	private static List<Element> items(Document d) {
		return elementi(d.getDocumentElement());
	}

	private static Element figlio(Element item, String nome) {
		for (Element c : elementi(item))
			if (c.getTagName().equals(nome))
				return c;
		return null;
	}

	private static String val(Element item, String nome) {
		Element c = figlio(item, nome);
		return c == null ? null : c.getTextContent();
	}

	private static String txt(Element item, String nome) {
		String v = val(item, nome);
		return v == null ? "" : v;
	}

	private static void set(Element item, String nome, String valore) {
		Element c = figlio(item, nome);
		if (c == null)
			c = (Element) item.appendChild(item.getOwnerDocument().createElement(nome));
		c.setTextContent(valore);
	}

	private static boolean vuoto(String s) {
		return s == null || s.isEmpty() || NULLO.equals(s);
	}

	/**
	 * The items whose children match the "_" parameters: a parameter that names no child of any item is left out,
	 * except the scope (_ID_EVENTO, _V_ID_ANDROID), which every item must match; an empty value or #_IS_NULL_# means
	 * "no value".
	 */
	private static List<Element> filtra(Document d, Map<String, String> q) {
		List<Element> tutti = items(d);
		Set<String> campi = new HashSet<>();
		for (Element i : tutti)
			for (Element c : elementi(i))
				campi.add(c.getTagName());
		List<Element> l = new ArrayList<>();
		for (Element i : tutti) {
			boolean ok = true;
			for (Map.Entry<String, String> p : q.entrySet()) {
				String k = p.getKey();
				if (k.startsWith("_") && (campi.contains(k) || k.equals("_ID_EVENTO") || k.equals("_V_ID_ANDROID"))) {
					String v = val(i, k);
					ok &= vuoto(p.getValue()) ? vuoto(v) : p.getValue().equals(v);
				}
			}
			if (ok)
				l.add(i);
		}
		return l;
	}

	private static Map<String, String> ambito(Map<String, String> q) {
		Map<String, String> a = new LinkedHashMap<>();
		if (q.containsKey("_ID_EVENTO"))
			a.put("_ID_EVENTO", q.get("_ID_EVENTO"));
		else if (q.containsKey("_V_ID_ANDROID"))
			a.put("_V_ID_ANDROID", q.get("_V_ID_ANDROID"));
		return a;
	}

	private static String lista(List<Element> items) throws Exception {
		StringBuilder sb = new StringBuilder("<data>");
		for (Element i : items)
			sb.append(xml(i));
		return sb.append("</data>").toString();
	}

	private static String documento(Element item) throws Exception {
		StringBuilder sb = new StringBuilder("<data>");
		for (Element c : elementi(item))
			sb.append(xml(c));
		return sb.append("</data>").toString();
	}

	private static String azione(String tipo, String sid, String tid) {
		return "<data><action type=\"" + tipo + "\" sid=\"" + esc(sid) + "\" tid=\"" + esc(tid) + "\"/></data>";
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static String tag(String nome, String valore) {
		return "<" + nome + ">" + esc(valore) + "</" + nome + ">";
	}

	/** The key field of the entity: the first _ID_… child that equals the item id in every item (e.g. _ID_FOTO). */
	private static String chiave(Document d) {
		List<Element> tutti = items(d);
		if (tutti.isEmpty())
			return null;
		for (Element c : elementi(tutti.get(0))) {
			boolean ok = c.getTagName().startsWith("_ID_");
			for (Element i : tutti)
				ok &= i.getAttribute("id").equals(val(i, c.getTagName()));
			if (ok)
				return c.getTagName();
		}
		return null;
	}

	/** A new item with the next numeric id, also written into the key field. */
	private static Element aggiungi(Document d) {
		int max = 0;
		String chiave = chiave(d);
		for (Element i : items(d))
			try {
				max = Math.max(max, Integer.parseInt(i.getAttribute("id")));
			} catch (NumberFormatException ignored) {
			}
		Element item = d.createElement("item");
		item.setAttribute("id", Integer.toString(max + 1));
		d.getDocumentElement().appendChild(item);
		if (chiave != null)
			set(item, chiave, item.getAttribute("id"));
		return item;
	}

	/** The item named by gr_id, Id or ids, or else by the key field parameter (e.g. _ID_FOTO). */
	private static Element trova(Document d, Map<String, String> q) {
		String id = q.getOrDefault("gr_id", q.getOrDefault("Id", q.get("ids")));
		if (id == null && chiave(d) != null)
			id = q.get(chiave(d));
		for (Element i : items(d))
			if (i.getAttribute("id").equals(id))
				return i;
		return null;
	}

	private static void copiaCampi(Element item, Map<String, String> q) {
		for (Map.Entry<String, String> p : q.entrySet())
			if (p.getKey().startsWith("_") || p.getKey().startsWith("c_"))
				set(item, p.getKey(), p.getValue());
	}

	/** fun=upd / insertFromApp with !nativeeditor_status inserted|updated|deleted; returns {type, sid, tid}. */
	private String[] scrivi(String entita, Map<String, String> q, byte[] foto) throws Exception {
		Document d = carica(entita);
		String stato = q.getOrDefault("!nativeeditor_status", "inserted");
		String sid = q.getOrDefault("gr_id", q.getOrDefault("Id", q.get("ids")));
		Element item = "inserted".equals(stato) ? aggiungi(d) : trova(d, q);
		if (item == null)
			return new String[]{"error", sid, ""};
		String tid = item.getAttribute("id");
		if ("deleted".equals(stato))
			d.getDocumentElement().removeChild(item);
		else {
			copiaCampi(item, q);
			if (foto != null) {
				String nome = "foto/" + entita + "_" + tid + ".jpg";
				Files.createDirectories(dir.resolve("foto"));
				Files.write(dir.resolve(nome), foto);
				set(item, "Src", nome);
			}
		}
		salva(entita, d);
		return new String[]{stato, sid == null ? tid : sid, tid};
	}

	private static byte[] parteFile(byte[] corpo, String contentType) {
		String confine = "--" + contentType.replaceFirst(".*boundary=", "").trim();
		String s = new String(corpo, StandardCharsets.ISO_8859_1);
		int inizio = s.indexOf("\r\n\r\n", s.indexOf(confine));
		int fine = s.lastIndexOf("\r\n" + confine);
		if (inizio < 0 || fine < inizio)
			return null;
		return s.substring(inizio + 4, fine).getBytes(StandardCharsets.ISO_8859_1);
	}

	// ---- users, tokens, access codes, groups ----

	private List<Element> utentiConEmail(Document d, String email) {
		List<Element> l = new ArrayList<>();
		for (Element i : items(d))
			if (email != null && email.trim().equalsIgnoreCase(val(i, "_EMAIL")))
				l.add(i);
		return l;
	}

	/** Login (getAll: the record without the password, or an empty <data/>), count (plain text) and getByEmail. */
	private String utente(Map<String, String> q, String fun) throws Exception {
		List<Element> l = utentiConEmail(carica("partecipanti"), q.get("_EMAIL"));
		if (q.containsKey("_PASSWORD"))
			l.removeIf(i -> !q.get("_PASSWORD").equals(val(i, "_PASSWORD")));
		if ("count".equals(fun))
			return l.size() + "\n";
		if (l.isEmpty())
			return "<data/>";
		Element u = (Element) l.get(0).cloneNode(true);
		Element pw = figlio(u, "_PASSWORD");
		if (pw != null)
			u.removeChild(pw);
		return "getByEmail".equals(fun) ? documento(u) : lista(List.of(u));
	}

	/**
	 * Registration. An e-mail already stored is refused, except: sprq=CHANGEUSERNAME (the user's e-mail becomes
	 * _NUOVO_USERNAME), NonSovrascriviCampi=1 (a password reset: only the password changes), or a registration token
	 * made for that e-mail (CHECK_TOKEN with Tipo=TOKEN_REGISTRAZIONE: the record is written again).
	 */
	private String registra(Map<String, String> q) throws Exception {
		Document d = carica("partecipanti");
		List<Element> l = utentiConEmail(d, q.get("_EMAIL"));
		Element u = l.isEmpty() ? null : l.get(0);
		String tipo;
		if ("CHANGEUSERNAME".equals(q.get("sprq"))) {
			if (u == null || !utentiConEmail(d, q.get("_NUOVO_USERNAME")).isEmpty())
				return azione("error", "", "");
			set(u, "_EMAIL", q.get("_NUOVO_USERNAME"));
			tipo = "updated";
		} else if (u != null && "1".equals(q.get("NonSovrascriviCampi"))) {
			set(u, "_PASSWORD", q.getOrDefault("_PASSWORD", ""));
			tipo = "updated";
		} else if (u != null) {
			if (!consumaToken(q.get("_EMAIL")))
				return azione("error", "", u.getAttribute("id"));
			copiaCampi(u, q);
			tipo = "updated";
		} else {
			u = aggiungi(d);
			copiaCampi(u, q);
			tipo = "inserted";
			if (!vuoto(q.get("_ACCESSCODE")))
				aggiungiAccesscode(q);
		}
		salva("partecipanti", d);
		return azione(tipo, u.getAttribute("id"), u.getAttribute("id"));
	}

	private String token(Map<String, String> q) throws Exception {
		String lettere = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder t = new StringBuilder();
		for (int i = 0; i < 5; i++)
			t.append(lettere.charAt(random.nextInt(lettere.length())));
		Document d = carica("token");
		Element item = aggiungi(d);
		copiaCampi(item, ambito(q));
		set(item, "_EMAIL", q.getOrDefault("_EMAIL", ""));
		set(item, "Tipo", q.getOrDefault("Tipo", ""));
		set(item, "_TOKEN", t.toString());
		salva("token", d);
		return t + "\n";
	}

	private boolean consumaToken(String email) throws Exception {
		Document d = carica("token");
		for (Element i : items(d))
			if (email.equalsIgnoreCase(val(i, "_EMAIL")) && "TOKEN_REGISTRAZIONE".equals(val(i, "Tipo"))) {
				d.getDocumentElement().removeChild(i);
				salva("token", d);
				return true;
			}
		return false;
	}

	/** Adds a valid code (an item of accesscode.xml with no _EMAIL, in the same scope) to a user. */
	private String aggiungiAccesscode(Map<String, String> q) throws Exception {
		Document d = carica("accesscode");
		Map<String, String> f = ambito(q);
		f.put("_ACCESSCODE", q.getOrDefault("_ACCESSCODE", ""));
		List<Element> codici = filtra(d, f);
		codici.removeIf(i -> !vuoto(val(i, "_EMAIL")));
		if (codici.isEmpty())
			return azione("error", "", "");
		f.put("_EMAIL", q.getOrDefault("_EMAIL", ""));
		List<Element> gia = filtra(d, f);
		Element item = gia.isEmpty() ? aggiungi(d) : gia.get(0);
		copiaCampi(item, f);
		salva("accesscode", d);
		return azione("updated", item.getAttribute("id"), item.getAttribute("id"));
	}

	/** Groups of the scope, with _V_F_ISCRITTO 1 when _V_EMAIL is among _EMAIL_ISCRITTI (comma-separated). */
	private String gruppi(Map<String, String> q) throws Exception {
		List<Element> l = new ArrayList<>();
		for (Element g : filtra(carica("gruppi"), ambito(q))) {
			Element c = (Element) g.cloneNode(true);
			String iscritti = "," + txt(c, "_EMAIL_ISCRITTI") + ",";
			set(c, "_V_F_ISCRITTO", iscritti.contains("," + q.get("_V_EMAIL") + ",") ? "1" : "0");
			if (figlio(c, "_EMAIL_ISCRITTI") != null)
				c.removeChild(figlio(c, "_EMAIL_ISCRITTI"));
			l.add(c);
		}
		return lista(l);
	}

	// ---- change poll and programme ----

	private String modifiche(Map<String, String> q) throws Exception {
		boolean app = vuoto(q.get("_ID_EVENTO")) || "0".equals(q.get("_ID_EVENTO"));
		String id = app ? "0" : q.get("_ID_EVENTO");
		Map<String, String> f = app ? Map.of("_V_ID_ANDROID", q.getOrDefault("_V_ID_ANDROID", "")) : Map.of("_ID_EVENTO", id);
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		StringBuilder sb = new StringBuilder("<data>");
		for (String[] s : app ? SEZIONI_APP : SEZIONI_EVENTO) {
			if (filtra(carica(s[1]), f).isEmpty())
				continue;
			long data = 0;
			for (int i = 1; i < s.length; i++)
				if (Files.exists(percorso(s[i])))
					data = Math.max(data, Files.getLastModifiedTime(percorso(s[i])).toMillis());
			sb.append("<item id=\"").append(s[0]).append('_').append(id).append("\">").append(tag("_SEZIONE", s[0]))
					.append(tag("_ID_EVENTO", id)).append(tag("_D_MODIFICA", sdf.format(new Date(data)))).append("</item>");
		}
		return sb.append("</data>").toString();
	}

	/** The programme zip: one entry, the stored programme document of the event. */
	private byte[] zipProgramma(Map<String, String> q) throws Exception {
		List<Element> l = filtra(carica("programmacartaceo"), ambito(q));
		String contenuto = l.isEmpty() ? "<data>" + tag("_ID_EVENTO", q.getOrDefault("_ID_EVENTO", "0")) + "</data>" : documento(l.get(0));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			zos.putNextEntry(new ZipEntry("programma_" + q.getOrDefault("_ID_EVENTO", "0") + ".xml"));
			zos.write(contenuto.replace("{server}", base).getBytes(StandardCharsets.UTF_8));
			zos.closeEntry();
		}
		return bos.toByteArray();
	}

	/** The programme change records (modificheprogramma.xml) of the event whose _D_MODIFICA is after DataDa. */
	private String modificheProgramma(Map<String, String> q) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		Date da = null;
		try {
			da = sdf.parse(q.getOrDefault("DataDa", ""));
		} catch (ParseException ignored) {
		}
		List<Element> l = filtra(carica("modificheprogramma"), q);
		if (da != null)
			for (Element i : new ArrayList<>(l))
				try {
					if (!sdf.parse(val(i, "_D_MODIFICA")).after(da))
						l.remove(i);
				} catch (ParseException | NullPointerException e) {
					l.remove(i);
				}
		return lista(l);
	}

	// ---- chat ----

	private static String adesso() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date());
	}

	/** The messages to or from _V_EMAIL changed after _V_D_CONFRONTO (yyyy-MM-dd HH:mm:ss.SSS). */
	private String riceviMessaggi(Map<String, String> q) throws Exception {
		String io = q.getOrDefault("_V_EMAIL", ""), da = q.getOrDefault("_V_D_CONFRONTO", "");
		StringBuilder sb = new StringBuilder("<data>");
		for (Element m : filtra(carica("messaggi"), ambito(q))) {
			String mitt = val(m, "_EMAIL_MITTENTE"), dest = val(m, "_EMAIL_DESTINATARIO");
			if ((!io.equalsIgnoreCase(mitt) && !io.equalsIgnoreCase(dest)) || txt(m, "_D_CONFRONTO").compareTo(da) <= 0)
				continue;
			sb.append("<item id=\"").append(m.getAttribute("id")).append("\">").append(tag("Id", m.getAttribute("id")))
					.append(tag("_V_EMAIL_INTERLOCUTORE", io.equalsIgnoreCase(mitt) ? dest : mitt)).append(tag("_V_EMAIL_PROPRIETARIO", io));
			for (String c : new String[]{"_EMAIL_MITTENTE", "_TESTO", "_D_INVIO", "_D_RICEZIONE", "_D_LETTURA"})
				sb.append(tag(c, txt(m, c)));
			sb.append(tag("_V_D_CONFRONTO", txt(m, "_D_CONFRONTO"))).append(tag("_ID_TEMPORANEO", txt(m, "_ID_TEMPORANEO"))).append("</item>");
		}
		return sb.append("</data>").toString();
	}

	/** INVIA_MESSAGGIO (inserted) stores a message; LETTO_MESSAGGIO (updated) marks read those from _EMAIL to _EMAIL_DESTINATARIO. */
	private String scriviMessaggio(Map<String, String> q) throws Exception {
		Document d = carica("messaggi");
		String ora = adesso();
		if ("updated".equals(q.get("!nativeeditor_status"))) {
			for (Element m : filtra(d, ambito(q)))
				if (q.getOrDefault("_EMAIL", "").equalsIgnoreCase(val(m, "_EMAIL_MITTENTE"))
						&& q.getOrDefault("_EMAIL_DESTINATARIO", "").equalsIgnoreCase(val(m, "_EMAIL_DESTINATARIO")) && vuoto(val(m, "_D_LETTURA"))) {
					set(m, "_D_LETTURA", ora);
					set(m, "_D_CONFRONTO", ora);
				}
			salva("messaggi", d);
			return azione("updated", "", "");
		}
		Element m = aggiungi(d);
		set(m, "Id", m.getAttribute("id"));
		copiaCampi(m, q);
		set(m, "_D_INVIO", ora);
		set(m, "_D_RICEZIONE", ora);
		set(m, "_D_CONFRONTO", ora);
		salva("messaggi", d);
		return azione("inserted", q.getOrDefault("_ID_TEMPORANEO", ""), m.getAttribute("id"));
	}

	private Element statoDi(Document d, Map<String, String> q, String email) {
		Map<String, String> f = ambito(q);
		f.put("_EMAIL", email);
		List<Element> l = filtra(d, f);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The other users, with their status, last message date and the count of their messages not yet read by _V_EMAIL. */
	private String contatti(Map<String, String> q) throws Exception {
		String io = q.getOrDefault("_V_EMAIL", "");
		Document stati = carica("statoutente");
		List<Element> messaggi = filtra(carica("messaggi"), ambito(q));
		StringBuilder sb = new StringBuilder("<data>");
		for (Element u : items(carica("partecipanti"))) {
			String email = val(u, "_EMAIL");
			if (email == null || email.equalsIgnoreCase(io))
				continue;
			Element s = statoDi(stati, q, email);
			String ultimo = "";
			int nonLetti = 0;
			for (Element m : messaggi) {
				String mitt = val(m, "_EMAIL_MITTENTE"), dest = val(m, "_EMAIL_DESTINATARIO");
				boolean daLui = email.equalsIgnoreCase(mitt) && io.equalsIgnoreCase(dest);
				if (daLui || (io.equalsIgnoreCase(mitt) && email.equalsIgnoreCase(dest))) {
					ultimo = txt(m, "_D_INVIO").compareTo(ultimo) > 0 ? txt(m, "_D_INVIO") : ultimo;
					nonLetti += daLui && vuoto(val(m, "_D_LETTURA")) ? 1 : 0;
				}
			}
			sb.append("<item id=\"").append(u.getAttribute("id")).append("\">").append(tag("_V_COGNOME", val(u, "_COGNOME")))
					.append(tag("_V_NOME", val(u, "_NOME"))).append(tag("_F_ONLINE", s == null ? "0" : val(s, "_F_ONLINE")))
					.append(tag("_F_SEDE", s == null ? "1" : val(s, "_F_SEDE"))).append(tag("_EMAIL", email))
					.append(tag("_V_D_ULTIMO", ultimo)).append(tag("_N_NON_LETTI", Integer.toString(nonLetti))).append("</item>");
		}
		return sb.append("</data>").toString();
	}

	private String stato(Map<String, String> q) throws Exception {
		Element s = statoDi(carica("statoutente"), q, q.getOrDefault("_EMAIL", ""));
		return "<data>" + tag("_F_ONLINE", s == null ? "0" : val(s, "_F_ONLINE")) + tag("_F_SEDE", s == null ? "1" : val(s, "_F_SEDE")) + "</data>";
	}

	private String cambiaStato(Map<String, String> q) throws Exception {
		Document d = carica("statoutente");
		Element s = statoDi(d, q, q.getOrDefault("_EMAIL", ""));
		if (s == null)
			s = aggiungi(d);
		copiaCampi(s, q);
		salva("statoutente", d);
		return azione("updated", s.getAttribute("id"), s.getAttribute("id"));
	}

	// ---- ratings, photos, analytics ----

	/** One item per criterion (Criteri / Valori, comma-separated); a second rating of the session by the device is a duplicate. */
	private String valuta(Map<String, String> q) throws Exception {
		Document d = carica("valutazioni");
		Map<String, String> f = new LinkedHashMap<>();
		for (String k : new String[]{"_ID_EVENTO", "_ID_SESSIONE", "_ID_DEVICE"})
			f.put(k, q.getOrDefault(k, ""));
		if (!filtra(d, f).isEmpty())
			return "<data><message>Valutazione duplicata: questa sessione è già stata valutata</message></data>";
		String[] criteri = q.getOrDefault("Criteri", "").split(","), valori = q.getOrDefault("Valori", "").split(",");
		for (int i = 0; i < criteri.length; i++) {
			Element v = aggiungi(d);
			copiaCampi(v, f);
			set(v, "_ID_CRITERIO", criteri[i]);
			set(v, "_VALORE", i < valori.length ? valori[i] : "");
		}
		salva("valutazioni", d);
		return "<data><message>Valutazione inserita con successo</message></data>";
	}

	/** Room status: per room of the event's programme, the talk of the session running now (the last one begun). */
	private String situazioneSale(Map<String, String> q) throws Exception {
		List<Element> p = filtra(carica("programma"), Map.of("_ID_EVENTO", q.getOrDefault("_V_ID_EVENTO", "")));
		if (p.isEmpty())
			return "<data/>";
		String oggi = new SimpleDateFormat("dd/MM/yyyy").format(new Date()), ora = new SimpleDateFormat("HH:mm").format(new Date());
		Map<String, Element> inCorso = new LinkedHashMap<>();
		for (Element s : elementi(figlio(p.get(0), "Sessioni")))
			if (oggi.equals(val(s, "_V_D_GIORNO")) && txt(s, "_ORA_INIZIO").compareTo(ora) <= 0 && ora.compareTo(txt(s, "_ORA_FINE")) < 0)
				for (Element r : elementi(figlio(p.get(0), "Relazioni")))
					if (txt(s, "_ID_SESSIONE").equals(val(r, "_ID_SESSIONE")) && txt(r, "_ORA_INIZIO").compareTo(ora) <= 0) {
						Element c = (Element) r.cloneNode(true);
						set(c, "_V_NOME_SALA", txt(s, "_V_NOME_SALA"));
						inCorso.put(txt(s, "_V_NOME_SALA"), c);
					}
		return lista(new ArrayList<>(inCorso.values()));
	}

	/** The player's plist of a talk (attionline.xml, item id = _ID_RELAZIONE_OLD), after the four blank lines an ASP page leaves. */
	private Risposta plist(String id) throws Exception {
		Element a = trova(carica("attionline"), Map.of("Id", id));
		if (a == null)
			return null;
		StringBuilder sb = new StringBuilder("\n\n\n\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><array><array>");
		for (Element sl : elementi(figlio(a, "Slides")))
			sb.append(tag("string", txt(sl, "_NOME") + "-" + txt(sl, "_INIZIO")));
		sb.append("</array><array>");
		for (String c : new String[]{"_PATH", "_AUDIO", "_RELATORE", "_TITOLO"})
			sb.append(tag("string", txt(a, c)));
		return Risposta.testo(sb.append("</array></array></plist>\n").toString());
	}

	/** The rolls of rolls.xml, each with ElencoFoto: the photos of foto.xml in that roll. */
	private String rolls(Map<String, String> q) throws Exception {
		Document foto = carica("foto");
		List<Element> l = new ArrayList<>();
		for (Element r : filtra(carica("rolls"), q)) {
			Element c = (Element) r.cloneNode(true);
			Element elenco = c.getOwnerDocument().createElement("ElencoFoto");
			for (Element f : filtra(foto, Map.of("_ID_ROLL", r.getAttribute("id"))))
				elenco.appendChild(c.getOwnerDocument().importNode(f, true));
			c.appendChild(elenco);
			l.add(c);
		}
		return lista(l);
	}

	/** Roll insert / rename / delete (gr_id, Description) from the photo manager. */
	private String scriviRoll(Map<String, String> q) throws Exception {
		Map<String, String> q2 = new LinkedHashMap<>(q);
		if (q.containsKey("Description"))
			q2.put("_TITOLO", q.get("Description"));
		String[] a = scrivi("rolls", q2, null);
		if ("error".equals(a[0]))
			return "<data><message><![CDATA[Rullino non trovato]]></message></data>";
		return "<data><message><![CDATA[Operazione eseguita con successo]]></message><_ID_ROLL><![CDATA[" + a[2] + "]]></_ID_ROLL></data>";
	}

	/** FOTO_MANAGER: the event's rolls (id "<roll>#<event>#R") and its exhibitors with cards (id "<exhibitor>#<event>#E"). */
	private String fotoManager(Map<String, String> q) throws Exception {
		String ev = q.getOrDefault("_ID_EVENTO", "0");
		Document foto = carica("foto");
		StringBuilder sb = new StringBuilder("<data>");
		for (Element r : filtra(carica("rolls"), ambito(q))) {
			String thumb = val(r, "ThumbSrc");
			List<Element> f = filtra(foto, Map.of("_ID_ROLL", r.getAttribute("id")));
			if (vuoto(thumb))
				thumb = f.isEmpty() ? "" : val(f.get(0), "Src");
			sb.append("<item id=\"").append(r.getAttribute("id")).append('#').append(ev).append("#R\">").append(tag("_TITOLO", val(r, "_TITOLO")))
					.append(tag("ThumbSrc", thumb)).append(tag("_V_TIPO", "R")).append("</item>");
		}
		for (Element e : filtra(carica("espositori"), ambito(q))) {
			Element schede = figlio(e, "Schede");
			if (schede == null || elementi(schede).isEmpty())
				continue;
			sb.append("<item id=\"").append(e.getAttribute("id")).append('#').append(ev).append("#E\">").append(tag("_TITOLO", val(e, "_TITOLO")))
					.append(tag("ThumbSrc", txt(elementi(schede).get(0), "Src"))).append(tag("_V_TIPO", "E")).append(xml(schede)).append("</item>");
		}
		return sb.append("</data>").toString();
	}

	/** Body "&Rows=_LABEL=…,_CATEGORY=…,…;…": one item per row. */
	private String analytics(byte[] corpo) throws Exception {
		String s = new String(corpo, StandardCharsets.UTF_8);
		Document d = carica("analytics_log");
		for (String riga : s.substring(s.indexOf("Rows=") + 5).split(";")) {
			if (riga.isBlank())
				continue;
			Element item = aggiungi(d);
			for (String campo : riga.split(",")) {
				int i = campo.indexOf('=');
				if (i > 0)
					set(item, campo.substring(0, i).trim(), campo.substring(i + 1));
			}
		}
		salva("analytics_log", d);
		return "<data><action type=\"insert\"/></data>";
	}
}
