/*
 * A SAX handler that turns an event programme XML into nested in-memory maps: sessions, relations,
 * persons, tags, evaluations, rooms and the day/room structure. In startElement, the named
 * container elements switch boolean flags on, and endElement switches them off. Each "item"
 * element is routed by the current combination of flags to create an entry or to append an id to
 * its parent. Any other element name becomes the current field name, and characters() appends its
 * text to the map of the item currently open. Session ids get "#" plus the event id appended once
 * the _ID_EVENTO text has been read, so ids that appear earlier in the document stay unsuffixed.
 * The getters are meant to be read after parsing has finished.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Serializable, so a filled handler, including its maps, can be passed along as a serialized
 * object.
 */
public class ProgrammaParserHandler extends DefaultHandler implements Serializable {


    // Flags
    private boolean in_Sessioni = false;
    /**
     * Each flag is true between the start and end tags of the element it names. Nesting is
     * expressed by combining flags; for example, in_Sessioni together with in_Tags and without
     * in_Struttura means the tag list of a session.
     */
    private boolean in_Relazioni = false;
    private boolean in_Persone = false;
    private boolean in_Giorni = false;
    private boolean in_Valutazioni = false;
    private boolean in_Sale = false;
    private boolean in_Struttura = false;
    private boolean in_Tag = false;
    private boolean in_Tags = false;
    private boolean in_Peoples = false;
    private boolean in_TipiPers;
    private boolean in_Rels = false;
    private boolean in_Sessions = false;

    // Id's
    private String id_item = "";
    /**
     * These ids hold the id of the currently open item at each level, so that nested items and
     * text know which map to write into. Only the structure, day and room ids are cleared when
     * their item ends.
     */
    private String id_struttura = "";
    private String id_giorno = "";
    private String id_sala = "";
    private String id_sessione = "";
    private String id_relazione = "";
    private String id_persona = "";
    private String id_tipo_persona = "";
    /**
     * Stays empty until _ID_EVENTO text is read outside every other section. While it is empty, no
     * id gets a suffix.
     */
    private String idEvento = "";
    /**
     * Remains null unless setErrore is called; parsing itself never changes it.
     */
    private Boolean errore = null;
    // Tag Related
    private String tagName = "";

    /**
     * Maps a session id to a map with a "tags" list, a "relazioni" list of suffixed relation ids,
     * and a "tipipersone" map from type description to a list of person ids. It also holds one
     * String entry per child text element.
     */
    private final HashMap<String, HashMap<String, Object>> sessioni = new HashMap<>();
    /**
     * Maps a relation id to its "tags" list and to "persone", which maps person ids in document
     * order to their main-speaker flag. It also holds text fields, where _ID_SESSIONE is suffixed
     * with the event id.
     */
    private final HashMap<String, HashMap<String, Object>> relazioni = new HashMap<>();
    /**
     * Maps a person id to lists of "relazioni", "sessioni" and "tags" and to "tipipersone" (type
     * description to a list of session ids, kept in document order), plus the person's text
     * fields.
     */
    private final HashMap<String, HashMap<String, Object>> persone = new HashMap<>();
    /**
     * Tag and evaluation entries are flat field maps keyed by item id.
     */
    private final HashMap<String, HashMap<String, String>> tag = new HashMap<>();
    private final HashMap<String, HashMap<String, String>> valutazioni = new HashMap<>();
    /**
     * Only each room's Description text is kept here, keyed by room item id.
     */
    private final HashMap<String, String> sale = new HashMap<>();
    /**
     * Kept in document order. Each structure item holds a "persone" id list and "giorni": day id
     * mapped to its "sessioni" list, its "sale" map (room id to session ids) and its IdEvento
     * text.
     */
    private final LinkedHashMap<String, HashMap<String, Object>> struttura = new LinkedHashMap<>();

    public void setErrore(Boolean errore) {
        this.errore = errore;
    }

    public Boolean getErrore() {
        return errore;
    }

    @Override
    public void startDocument() throws SAXException {
        Log.i("PARSER", "inizio parsing");
    }

    @Override
    public void endDocument() throws SAXException {
        Log.i("PARSER", "fine parsing");
    }

    @Override
    public void startElement(String uri, String name, String qName, Attributes attributes) throws SAXException {
        if (name.equals("Sessioni")) {
            in_Sessioni = true;

        } else if (name.equals("Relazioni")) {
            in_Relazioni = true;

        } else if (name.equals("Giorni")) {
            in_Giorni = true;

        } else if (name.equals("Valutazioni")) {
            in_Valutazioni = true;

        } else if (name.equals("Sale")) {
            in_Sale = true;

        } else if (name.equals("Persone")) {
            in_Persone = true;

        } else if (name.equals("Struttura")) {
            in_Struttura = true;

        } else if (name.equals("Tag")) {
            in_Tag = true;

        } else if (name.equals("Tags")) {
            in_Tags = true;

        } else if (name.equals("Peoples")) {
            in_Peoples = true;

        } else if (name.equals("TipiPers")) {
            in_TipiPers = true;

        } else if (name.equals("Rels")) {
            in_Rels = true;

        } else if (name.equals("Sessions")) {
            in_Sessions = true;

        } else if (name.equals("item")) {
            // Recorded for every item, because characters() uses it to key Tag, Valutazioni, Sale
            // and main-speaker text.
            id_item = attributes.getValue("id");
            // The !in_Struttura test separates the top-level session list from the session lists
            // nested inside Struttura, which are handled further down.
            if (in_Sessioni && !in_Struttura) {
                if (in_Tags) {
                    ((ArrayList) sessioni.get(id_sessione).get("tags")).add(id_item);

                } else if (in_Rels) {
                    String var = id_item;
                    // An id without '#' gets the event id appended, so "42" with event "7" becomes
                    // "42#7". Ids that already contain '#' are left alone, and so is every id
                    // while the event id is still empty.
                    if(var!=null && !var.contains("#") && var!=null && !var.contains("#") && !"".equals(idEvento)){
                        var+= "#" + idEvento;
                    }
                    ((ArrayList) sessioni.get(id_sessione).get("relazioni")).add(var);

                } else if (in_TipiPers) {
                    // An item directly under TipiPers opens a new type list keyed by its desc
                    // attribute. Items inside Peoples then add person ids to the list of the most
                    // recently opened type.
                    if (in_Peoples) {
                        ((ArrayList) ((HashMap) sessioni.get(id_sessione).get("tipipersone")).get(id_tipo_persona)).add(id_item);

                    } else {
                        id_tipo_persona = attributes.getValue("desc");
                        ((HashMap) sessioni.get(id_sessione).get("tipipersone")).put(attributes.getValue("desc"), new ArrayList<String>());
                    }
                } else {
                    // item di primo livello
                    id_sessione = attributes.getValue("id");
                    // A repeated session id replaces the earlier entry and all of its lists.
                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put("tags", new ArrayList<String>());
                    hashMap.put("relazioni", new ArrayList<String>());
                    hashMap.put("tipipersone", new HashMap<String,ArrayList<String>>());
                    sessioni.put(id_sessione, hashMap);
                }
            } else if (in_Relazioni) {
                // People of a relation start with the flag "0"; characters() overwrites it when
                // the _F_MAIN_SPEAKER text arrives.
                if (in_Tags) {
                    ((ArrayList) relazioni.get(id_relazione).get("tags")).add(id_item);
                } else if (in_Peoples) {
                    ((LinkedHashMap) relazioni.get(id_relazione).get("persone")).put(id_item,"0");
                } else {
                    // item di primo livello
                    id_relazione = attributes.getValue("id");
                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put("tags", new ArrayList<String>());
                    hashMap.put("persone", new LinkedHashMap<String,String>());
                    relazioni.put(id_relazione, hashMap);
                }
            } else if (in_Persone && !in_Struttura) {
                if (in_Tags) {
                    ((ArrayList) persone.get(id_persona).get("tags")).add(id_item);

                } else if (in_Rels) {
                    // Keeps only the part after the first '#' and then suffixes it, so "3#42" with
                    // event "7" becomes "42#7". The id must contain a '#'.
                    String var =id_item.split("#")[1];
                    if(var!=null && !var.contains("#") && var!=null && !var.contains("#") && !"".equals(idEvento)){
                        var+= "#" + idEvento;
                    }
                    ((ArrayList) persone.get(id_persona).get("relazioni")).add(var);

                } else if (in_TipiPers) {
                    if (in_Sessions) {
                        // Uses the same split-and-suffix rule as the person's relation ids above.
                        String var = id_item.split("#")[1];
                        if(var!=null && !var.contains("#") && var!=null && !var.contains("#") && !"".equals(idEvento)){
                            var+= "#" + idEvento;
                        }
                        ((ArrayList) ((LinkedHashMap) persone.get(id_persona).get("tipipersone")).get(id_tipo_persona)).add(var);
                    } else {
                        id_tipo_persona = attributes.getValue("desc");
                        ((LinkedHashMap) persone.get(id_persona).get("tipipersone")).put(attributes.getValue("desc"), new ArrayList<String>());
                    }
                } else {
                    // item di primo livello
                    id_persona = attributes.getValue("id");
                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put("relazioni", new ArrayList<String>());
                    hashMap.put("sessioni", new ArrayList<String>());
                    hashMap.put("tags", new ArrayList<String>());
                    hashMap.put("tipipersone", new LinkedHashMap<String,ArrayList<String>>());
                    // id_item and id_persona hold the same attribute value here, so the key
                    // matches what nested items look up.
                    persone.put(id_item, hashMap);
                }
            } else if (in_Tag) {
                // item di primo livello
                tag.put(id_item, new HashMap<String, String>());

            } else if (in_Valutazioni) {
                // item di primo livello
                valutazioni.put(id_item, new HashMap<String, String>());

            } else if (in_Struttura) {
                // Only an item with no nested section open is a top-level structure item. Its
                // entry is created before the branches below run, so the following checks then
                // match nothing for it.
                if (!in_Sessioni && !in_Giorni && !in_Sale && !in_Persone) {
                    // item di primo livello
                    //mi salvo l'id del primo item della struttura:
                    id_struttura = attributes.getValue("id");
                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put("persone", new ArrayList<String>());
                    hashMap.put("giorni", new LinkedHashMap<String, Object>());
                    struttura.put(id_struttura, hashMap);
                }
                if (in_Persone) {
                    ((ArrayList) struttura.get(id_struttura).get("persone")).add(attributes.getValue("id"));

                } else if (in_Giorni) {
                    // Inside a day, an item in Sale opens a room, and an item in Sale>Sessioni
                    // adds a suffixed session id to that room. Outside Sale, an item in Sessioni
                    // adds to the day's own session list, and any other item opens a new day.
                    if (in_Sale) {
                        if (in_Sessioni) {
                            String var = attributes.getValue("id");
                            if(var!=null && !var.contains("#") && var!=null && !var.contains("#") && !"".equals(idEvento)){
                                var+= "#" + idEvento;
                            }
                            ((ArrayList) ((LinkedHashMap) ((LinkedHashMap) ((LinkedHashMap) struttura.get(id_struttura).get("giorni")).get(id_giorno)).get("sale")).get(id_sala)).add(var);
                        } else {
                            id_sala = attributes.getValue("id");
                            ((LinkedHashMap) ((LinkedHashMap) ((LinkedHashMap) struttura.get(id_struttura).get("giorni")).get(id_giorno)).get("sale")).put(attributes.getValue("id"), new ArrayList<String>());
                        }
                    } else {
                        if (in_Sessioni) {

                            String var = attributes.getValue("id");
                            if(var!=null && !var.contains("#") && !"".equals(idEvento)){
                                var+= "#" + idEvento;
                            }
                            ((ArrayList) ((LinkedHashMap) ((LinkedHashMap) struttura.get(id_struttura).get("giorni")).get(id_giorno)).get("sessioni")).add(var);
                        } else {
                            // item di secondo livello
                            id_giorno = attributes.getValue("id");
                            LinkedHashMap<String, Object> hashMap = new LinkedHashMap<>();
                            hashMap.put("sessioni", new ArrayList<String>());
                            hashMap.put("sale", new LinkedHashMap<String, ArrayList<String>>());
                            ((LinkedHashMap) struttura.get(id_struttura).get("giorni")).put(attributes.getValue("id"),hashMap );
                        }
                    }
                }
            }
        } else {
            // item di second'ordine (<...>testo</...>)
            tagName = name;
        }
    }


    @Override
    public void endElement(String uri, String name, String qName) throws SAXException {
        if (name.equals("Sessioni")) {
            in_Sessioni = false;

        } else if (name.equals("Relazioni")) {
            in_Relazioni = false;

        } else if (name.equals("Giorni")) {
            in_Giorni = false;

        } else if (name.equals("Valutazioni")) {
            in_Valutazioni = false;

        } else if (name.equals("Sale")) {
            in_Sale = false;

        } else if (name.equals("Persone")) {
            in_Persone = false;

        } else if (name.equals("Struttura")) {
            in_Struttura = false;

        } else if (name.equals("Tag")) {
            in_Tag = false;

        } else if (name.equals("Tags")) {
            in_Tags = false;

        } else if (name.equals("TipiPers")) {
            in_TipiPers = false;

        } else if (name.equals("Peoples")) {
            in_Peoples = false;

        } else if (name.equals("Rels")) {
            in_Rels = false;

        } else if (name.equals("Sessions")) {
            in_Sessions = false;

        } else if (name.equals("item")) {
            // Ending an item inside Struttura clears the id of the level that just closed. For
            // example, closing a room item clears id_sala, but closing a session item inside that
            // room leaves it set.
            id_item = "";
            if (in_Struttura) {
                if (in_Giorni) {
                    if (in_Sale) {
                        if (!in_Sessioni) {
                            id_sala = "";
                        }
                    } else if (!in_Sessioni) {
                        id_giorno = "";
                    }
                } else {
                    if (!in_Persone) {
                        id_struttura = "";
                    }
                }
            }

        } else {
            // item di salvataggio del testo (<...>testo</...>)
            tagName = "";
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may split one element's text over several calls, which is why most branches append
        // to the value already stored instead of replacing it.
        String chars = new String(ch, start, length);
        // Branches are tested in order and only the first match runs. The flag exclusions keep
        // text inside a session's nested lists out of the session's own fields.
        if (in_Sessioni && !in_Struttura && !in_Tags && !in_Peoples && !in_Rels && !in_TipiPers) {
            String old = (String) sessioni.get(id_sessione).get(tagName);
            if (old != null) {
                sessioni.get(id_sessione).put(tagName, old + chars); // il testo può arrivare a pezzi: si accoda
            } else {
                sessioni.get(id_sessione).put(tagName, chars);
            }

        } else if (in_Relazioni && !in_Tags && !in_Peoples) {
            String old = (String) relazioni.get(id_relazione).get(tagName);
            String var = chars;
            // Only the _ID_SESSIONE field of a relation gets the event-id suffix; the other fields
            // are stored unchanged.
            if("_ID_SESSIONE".equals(tagName)&&var!=null && !var.contains("#") && !"".equals(idEvento)){
                var+= "#" + idEvento;
            }
            if (old == null) {
                relazioni.get(id_relazione).put(tagName, var);
            } else {
                relazioni.get(id_relazione).put(tagName, old + var);
            }

        } else if (in_Relazioni && in_Peoples) {
            // Only the main-speaker text is kept for a relation's people, and it replaces the "0"
            // set in startElement rather than being appended.
            if ("_F_MAIN_SPEAKER".equals(tagName)) {
                // Tipo booleano, lo sostituiamo anzichè concatenare
                String old = (String) ((HashMap) relazioni.get(id_relazione).get("persone")).get(id_item);
                ((HashMap) relazioni.get(id_relazione).get("persone")).put(id_item, chars);
            }

        } else if (in_Persone && !in_Struttura && !in_Tags && !in_TipiPers && !in_Rels) {
            String old = (String) persone.get(id_persona).get(tagName);
            if (old == null) {
                persone.get(id_persona).put(tagName, chars);
            } else {
                persone.get(id_persona).put(tagName, old + chars);
            }

        } else if (in_Tag) {
            String old = tag.get(id_item).get(tagName);
            if (old == null) {
                tag.get(id_item).put(tagName, chars);
            } else {
                tag.get(id_item).put(tagName, old + chars);
            }

        } else if (in_Valutazioni) {
            String old = valutazioni.get(id_item).get(tagName);
            if (old == null) {
                valutazioni.get(id_item).put(tagName, chars);
            } else {
                valutazioni.get(id_item).put(tagName, old + chars);
            }

        } else if (in_Sale && !in_Struttura) {
            // Within the rooms list, text of any element other than Description is ignored.
            if ("Description".equals(tagName)) {
                String old = sale.get(id_item);
                if (old == null) {
                    sale.put(id_item, chars);
                } else {
                    sale.put(id_item, old + chars);
                }
            }
        } else if (in_Sessioni && !in_Struttura && in_TipiPers ) {
            // testo dei tipi persona di una sessione: non viene salvato
        } else if (in_Struttura) {
            if (in_Giorni) {
                // Within the structure, only each day's IdEvento text is stored, on the current
                // day's map.
                if ("IdEvento".equals(tagName)) {
                    ((LinkedHashMap) ((LinkedHashMap) struttura.get(id_struttura).get("giorni")).get(id_giorno)).put(tagName, chars);
                }
            }
        } else {
            // Any text that falls outside every section is ignored unless it belongs to
            // _ID_EVENTO. That text becomes the suffix for every later id.
            if("_ID_EVENTO".equals(tagName)){
                idEvento = chars;
            }
        }
    }

    /**
     * Each getter returns the handler's own map rather than a copy, so changes made by callers are
     * visible here.
     */
    public HashMap<String, HashMap<String, Object>> getSessioni() {
        return sessioni;
    }

    public HashMap<String, HashMap<String, Object>> getRelazioni() {
        return relazioni;
    }

    public HashMap<String, HashMap<String, Object>> getPersone() {
        return persone;
    }

    public HashMap<String, HashMap<String, String>> getTag() {
        return tag;
    }

    public HashMap<String, HashMap<String, String>> getValutazioni() {
        return valutazioni;
    }

    public HashMap<String, String> getSale() {
        return sale;
    }

    public LinkedHashMap<String, HashMap<String, Object>> getStruttura() {
        return struttura;
    }

}
