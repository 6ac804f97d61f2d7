import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the generated stand-in resources of the game into the directory given as the first
 * argument: language files, bitmap fonts, blank art, image archives, short sounds, the 32-part
 * data archive and the fighter sequence files, each in the plainest form its loader accepts
 * (see notes/data-spec.md). Every layout rule that a loader depends on is checked here, and a
 * broken rule stops the build.
 */
public class ResourceGenerator {

    static File out;

    /** Fighter archive names (jarNames), spelled as the code spells them. */
    static final String[] JARS = {"ryu", "honda", "blanka", "guile", "ken", "cunli", "zengief",
        "dhalsim", "vega", "sagat", "bison", "balrog"};
    /** Stage, background and music order (bg_*.jar, bgm_*.mid). */
    static final String[] STAGES = {"ryu", "honda", "blanka", "guile", "ken", "chunli", "zangief",
        "dhalsim", "bison", "sagat", "balrog", "vega"};
    static final int[] COLOURS = {0xFFFFFFFF, 0xFF3060C0, 0xFF40B040, 0xFF608040, 0xFFE04040,
        0xFF4080F0, 0xFFC03030, 0xFFE0A040, 0xFFA040C0, 0xFFB08060, 0xFF802020, 0xFF4040A0};
    /** Fighter part image size: every frame draws the whole figure. */
    static final int FW = 40, FH = 72;

    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        out.mkdirs();
        writeTexts();
        writeFonts();
        writeImages();
        writeSounds();
        writeArchive();
        writeSequences();
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(new File(out, name).toPath(), data);
    }

    static void check(boolean ok, String what) {
        if (!ok) {
            throw new IllegalStateException("resource layout broken: " + what);
        }
    }

    static byte[] le(int size, int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * size).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values) {
            if (size == 1) {
                b.put((byte) v);
            } else if (size == 2) {
                b.putShort((short) v);
            } else {
                b.putInt(v);
            }
        }
        return b.array();
    }

    static int[] fill(int n, int v) {
        return java.util.stream.IntStream.generate(() -> v).limit(n).toArray();
    }

    /**
     * index|english|italian|german|french|spanish; a single text serves all five languages, and
     * index=other repeats another line.
     */
    static final String[] TEXTS = {
        "0|EXIT|ESCI|ENDE|QUITTER|SALIR", "1|BACK|INDIETRO|ZURUECK|RETOUR|ATRAS", "2|OK",
        "3=1", "4|PAUSE|PAUSA|PAUSE|PAUSE|PAUSA",
        "5|RESUME|RIPRENDI|WEITER|REPRENDRE|SEGUIR",
        "6|NEW GAME|NUOVA PARTITA|NEUES SPIEL|NOUVELLE PARTIE|NUEVA PARTIDA",
        "7|OPTIONS|OPZIONI|OPTIONEN|OPTIONS|OPCIONES", "8|RECORDS|RECORD|REKORDE|RECORDS|RECORDS",
        "9|HELP|AIUTO|HILFE|AIDE|AYUDA", "10|ABOUT|INFO|INFO|A PROPOS|ACERCA DE",
        "11|CONTINUE|CONTINUA|FORTSETZEN|CONTINUER|CONTINUAR",
        "12|SELECT FIGHTER|SCEGLI LOTTATORE|KAEMPFER WAEHLEN|CHOIX DU COMBATTANT|ELIGE LUCHADOR",
        "13|EXIT GAME?|USCIRE DAL GIOCO?|SPIEL BEENDEN?|QUITTER LE JEU ?|SALIR DEL JUEGO?",
        "14|ARE YOU SURE?|SEI SICURO?|BIST DU SICHER?|ETES-VOUS SUR ?|ESTAS SEGURO?",
        "15|YES|SI|JA|OUI|SI", "16|NO|NO|NEIN|NON|NO",
        "17|QUIT THIS FIGHT?|ABBANDONARE?|KAMPF BEENDEN?|QUITTER LE COMBAT ?|ABANDONAR?",
        "18|CONTROLS|COMANDI|STEUERUNG|COMMANDES|CONTROLES",
        "19|DIFFICULTY|DIFFICOLTA|SCHWIERIGKEIT|DIFFICULTE|DIFICULTAD",
        "20|ASSIST|ASSISTENZA|HILFEN|ASSISTANCE|ASISTENCIA", "21|SOUND|SUONO|TON|SON|SONIDO",
        "22|VOLUME|VOLUME|LAUTSTAERKE|VOLUME|VOLUMEN",
        "23|VIBRATION|VIBRAZIONE|VIBRATION|VIBRATION|VIBRACION",
        "24|LANGUAGE|LINGUA|SPRACHE|LANGUE|IDIOMA",
        "25|QUIT FIGHT|ESCI DALLA LOTTA|KAMPF VERLASSEN|QUITTER|SALIR",
        "26|KEY LAYOUT|SCHEMA TASTI|TASTENBELEGUNG|DISPOSITION|DISPOSICION",
        "27|KEY SETTINGS|IMPOSTA TASTI|TASTEN AENDERN|REGLER TOUCHES|CONFIGURAR TECLAS",
        "28|MOVE LIST|LISTA MOSSE|ATTACKENLISTE|LISTE DES COUPS|LISTA DE GOLPES",
        "29|TYPE A|TIPO A|TYP A|TYPE A|TIPO A", "30|TYPE B|TIPO B|TYP B|TYPE B|TIPO B",
        "31|TYPE C|TIPO C|TYP C|TYPE C|TIPO C", "32|L.SOFT", "33|R.SOFT", "34|-",
        "35|LIGHT PUNCH|PUGNO DEBOLE|LEICHTER SCHLAG|POING FAIBLE|PUNO DEBIL",
        "36|MEDIUM PUNCH|PUGNO MEDIO|MITTLERER SCHLAG|POING MOYEN|PUNO MEDIO",
        "37|HEAVY PUNCH|PUGNO FORTE|HARTER SCHLAG|POING FORT|PUNO FUERTE",
        "38|LIGHT KICK|CALCIO DEBOLE|LEICHTER TRITT|PIED FAIBLE|PATADA DEBIL",
        "39|MEDIUM KICK|CALCIO MEDIO|MITTLERER TRITT|PIED MOYEN|PATADA MEDIA",
        "40|SPECIAL 1|SPECIALE 1|SPEZIAL 1|SPECIAL 1|ESPECIAL 1",
        "41|SPECIAL 2|SPECIALE 2|SPEZIAL 2|SPECIAL 2|ESPECIAL 2",
        "42|SPECIAL 3|SPECIALE 3|SPEZIAL 3|SPECIAL 3|ESPECIAL 3",
        "43|HEAVY KICK|CALCIO FORTE|HARTER TRITT|PIED FORT|PATADA FUERTE",
        "98|EASY|FACILE|LEICHT|FACILE|FACIL", "99|NORMAL|NORMALE|NORMAL|NORMAL|NORMAL",
        "100|HARD|DIFFICILE|SCHWER|DIFFICILE|DIFICIL", "101|OFF|NO|AUS|NON|NO",
        "102|ON|SI|AN|OUI|SI", "103|ENGLISH|ITALIANO|DEUTSCH|FRANCAIS|ESPANOL",
        "104=7", "105|0", "106|1", "107|2", "108|3",
        "109|4", "110|5", "111=18",
        "112|CURRENT LAYOUT:|SCHEMA ATTUALE:|AKTUELL:|ACTUEL :|ACTUAL:",
        "113|MOVE: ARROWS|MUOVI: FRECCE|BEWEGEN: PFEILE|BOUGER : FLECHES|MOVER: FLECHAS",
        "114|GUARD|PARATA|BLOCK|GARDE|BLOQUEO", "115|DASH|SCATTO|SPRINT|RUEE|CARRERA",
        "116|BACK DASH|SCATTO INDIETRO|RUECKSPRUNG|RECUL|RETROCESO",
        "117|4/6: PAGE|4/6: PAGINA|4/6: SEITE|4/6 : PAGE|4/6: PAGINA",
        "118|USE THIS LAYOUT?|USARE QUESTO SCHEMA?|DIESE BELEGUNG?|UTILISER CELLE-CI ?|USAR ESTA?",
        "119=27",
        "120|LAYOUT:|SCHEMA:|BELEGUNG:|DISPOSITION :|DISPOSICION:",
        "121|PRESS A KEY|PREMI UN TASTO|TASTE DRUECKEN|APPUYEZ SUR UNE TOUCHE|PULSA UNA TECLA",
        "122|SAVE CHANGES?|SALVARE?|SPEICHERN?|ENREGISTRER ?|GUARDAR?",
        "123=28",
        "124|COMMANDS|COMANDI|BEFEHLE|COMMANDES|COMANDOS",
        "125|SETTINGS SAVED|SALVATO|GESPEICHERT|ENREGISTRE|GUARDADO",
        "126|KEY ALREADY USED|TASTO GIA USATO|TASTE BELEGT|TOUCHE DEJA PRISE|TECLA EN USO",
        "127|TRY ANOTHER KEY|PROVA UN ALTRO|ANDERE TASTE|ESSAYEZ UNE AUTRE|PRUEBA OTRA",
        "128|BONUS", "129|TIME BONUS|BONUS TEMPO|ZEITBONUS|BONUS TEMPS|BONUS TIEMPO",
        "130|PERFECT|PERFETTO|PERFEKT|PARFAIT|PERFECTO", "131|TOTAL|TOTALE|GESAMT|TOTAL|TOTAL",
        "276|CONTINUE?|CONTINUARE?|WEITER?|CONTINUER ?|CONTINUAR?",
        "277|PRESS FIRE|PREMI FUOCO|DRUECKE FEUER|APPUYEZ SUR FEU|PULSA FUEGO",
        "278|CONGRATULATIONS!|CONGRATULAZIONI!|GLUECKWUNSCH!|FELICITATIONS !|ENHORABUENA!",
        "279=277",
        "286|SCORE|PUNTI|PUNKTE|SCORE|PUNTOS",
        "287|BEST SCORE|RECORD|BESTWERT|MEILLEUR SCORE|MEJOR PUNTUACION",
        "288|GAME OVER|PARTITA FINITA|SPIEL VORBEI|PARTIE TERMINEE|FIN DEL JUEGO",
        "289=286", "290|HI|REC|REKORD|RECORD|REC",
        "291=4", "292|LOADING|CARICAMENTO|LADEN|CHARGEMENT|CARGANDO",
        "296|BGM|MUSICA|MUSIK|MUSIQUE|MUSICA", "297|SE|EFFETTI|EFFEKTE|EFFETS|EFECTOS",
        "298|LANGUAGE|LINGUA|SPRACHE|LANGUE|IDIOMA", "299|ENGLISH", "300|ITALIANO",
        "301|DEUTSCH", "302|FRANCAIS", "303|ESPANOL",
        "304|MENUS: ARROWS OR 2, 4, 6, 8 MOVE, 5 SELECTS, THE LEFT SOFT KEY GOES BACK.|MENU:"
            + " FRECCE O 2, 4, 6, 8 PER MUOVERSI, 5 PER SCEGLIERE, TASTO SINISTRO PER TORNARE."
            + "|MENUS: PFEILE ODER 2, 4, 6, 8 BEWEGEN, 5 WAEHLT, LINKE SOFTTASTE ZURUECK.|MENUS :"
            + " FLECHES OU 2, 4, 6, 8 POUR BOUGER, 5 VALIDE, TOUCHE GAUCHE POUR REVENIR.|MENUS:"
            + " FLECHAS O 2, 4, 6, 8 PARA MOVER, 5 ELIGE, TECLA IZQUIERDA PARA VOLVER.",
        "305|FIGHT: ARROWS MOVE, 3, 6, 9, 0 AND # ATTACK, THE LEFT SOFT KEY PAUSES.|LOTTA:"
            + " FRECCE PER MUOVERSI, 3, 6, 9, 0 E # PER ATTACCARE, TASTO SINISTRO PER LA PAUSA."
            + "|KAMPF: PFEILE BEWEGEN, 3, 6, 9, 0 UND # GREIFEN AN, LINKE SOFTTASTE PAUSIERT."
            + "|COMBAT : FLECHES POUR BOUGER, 3, 6, 9, 0 ET # POUR ATTAQUER, TOUCHE GAUCHE POUR"
            + " LA PAUSE.|PELEA: FLECHAS PARA MOVER, 3, 6, 9, 0 Y # PARA ATACAR, TECLA IZQUIERDA"
            + " PARA PAUSAR.",
        "306|WIN TWO ROUNDS TO BEAT A RIVAL, BEAT THEM ALL TO SEE YOUR ENDING.|VINCI DUE ROUND"
            + " PER BATTERE UN RIVALE, BATTILI TUTTI PER IL FINALE.|ZWEI RUNDEN GEWINNEN SCHLAEGT"
            + " EINEN GEGNER, ALLE BESIEGEN ZEIGT DEIN ENDE.|DEUX ROUNDS GAGNES BATTENT UN RIVAL,"
            + " BATTEZ-LES TOUS POUR LA FIN.|GANA DOS ASALTOS PARA VENCER A UN RIVAL, VENCELOS A"
            + " TODOS PARA EL FINAL.",
        "307|NEW FIGHTER",
        "308|A FIGHTING GAME FOR PHONES.|UN PICCHIADURO PER TELEFONI.|EIN KAMPFSPIEL FUER"
            + " HANDYS.|UN JEU DE COMBAT POUR MOBILES.|UN JUEGO DE LUCHA PARA MOVILES.",
        "309|STAND-IN ART AND SOUND.|GRAFICA E SUONI PROVVISORI.|PLATZHALTER FUER GRAFIK UND TON."
            + "|GRAPHISMES ET SONS PROVISOIRES.|GRAFICOS Y SONIDO PROVISIONALES.",
        "310|THANK YOU FOR PLAYING!|GRAZIE PER AVER GIOCATO!|DANKE FUERS SPIELEN!"
            + "|MERCI D'AVOIR JOUE !|GRACIAS POR JUGAR!",
        "311|VERSION|VERSIONE|VERSION|VERSION|VERSION",
    };

    /** Per language: four winner quotes of three lines (132-275, the same for every speaker). */
    static final String[] QUOTES = {
        "YOU FOUGHT WELL,|BUT I WAS|STRONGER TODAY.|TRAIN HARDER|AND COME BACK|WHEN YOU ARE READY."
            + "|A GOOD FIGHT!|I LEARNED A LOT|FROM YOU.|MY ROAD GOES ON.|THE NEXT FIGHT|IS WAITING.",
        "HAI LOTTATO BENE,|MA OGGI ERO|PIU FORTE.|ALLENATI DI PIU|E TORNA|QUANDO SEI PRONTO."
            + "|BELLA LOTTA!|HO IMPARATO MOLTO|DA TE.|LA MIA STRADA|CONTINUA. LA PROSSIMA"
            + "|LOTTA MI ASPETTA.",
        "GUT GEKAEMPFT,|ABER HEUTE WAR|ICH STAERKER.|TRAINIERE MEHR|UND KOMM ZURUECK"
            + "|WENN DU BEREIT BIST.|EIN GUTER KAMPF!|ICH HABE VIEL|VON DIR GELERNT.|MEIN WEG GEHT"
            + "|WEITER. DER NAECHSTE|KAMPF WARTET.",
        "BIEN COMBATTU,|MAIS J'ETAIS|PLUS FORT AUJOURD'HUI.|ENTRAINE-TOI|ET REVIENS QUAND"
            + "|TU SERAS PRET.|BEAU COMBAT !|J'AI BEAUCOUP|APPRIS DE TOI.|MA ROUTE"
            + "|CONTINUE. LE PROCHAIN|COMBAT M'ATTEND.",
        "LUCHASTE BIEN,|PERO HOY FUI|MAS FUERTE.|ENTRENA MAS|Y VUELVE CUANDO|ESTES LISTO."
            + "|BUENA PELEA!|HE APRENDIDO|MUCHO DE TI.|MI CAMINO|SIGUE. LA PROXIMA|PELEA ME ESPERA.",
    };

    /** Per language: three story pages and a closing page, five lines each. */
    static final String[] STORY = {
        "THE TOURNAMENT IS OVER.|THE LAST RIVAL HAS FALLEN|AND THE CROWD IS SILENT.||"
            + "|BUT A TRUE WARRIOR|NEVER STOPS TRAINING.|THE ROAD GOES ON,|ONE FIGHT AT A TIME.|"
            + "|OLD FRIENDS WAIT AT HOME.|NEW RIVALS WAIT|AROUND THE WORLD.||"
            + "|THIS IS NOT THE END.|IT IS A NEW BEGINNING.||THANK YOU FOR PLAYING!|",
        "IL TORNEO E FINITO.|L'ULTIMO RIVALE E CADUTO|E IL PUBBLICO TACE.||"
            + "|MA UN VERO GUERRIERO|NON SMETTE MAI|DI ALLENARSI.|LA STRADA CONTINUA,"
            + "|UNA LOTTA ALLA VOLTA.|I VECCHI AMICI ASPETTANO|A CASA. NUOVI RIVALI"
            + "|ASPETTANO NEL MONDO.|||QUESTA NON E LA FINE.|E UN NUOVO INIZIO.|"
            + "|GRAZIE PER AVER GIOCATO!|",
        "DAS TURNIER IST VORBEI.|DER LETZTE GEGNER FIEL,|UND DIE MENGE SCHWEIGT.||"
            + "|DOCH EIN WAHRER KAEMPFER|HOERT NIE AUF|ZU TRAINIEREN.|DER WEG GEHT WEITER,"
            + "|KAMPF UM KAMPF.|ALTE FREUNDE WARTEN|ZU HAUSE. NEUE GEGNER|WARTEN IN DER WELT.||"
            + "|DIES IST NICHT DAS ENDE.|ES IST EIN NEUER ANFANG.||DANKE FUERS SPIELEN!|",
        "LE TOURNOI EST TERMINE.|LE DERNIER RIVAL EST TOMBE|ET LA FOULE SE TAIT.||"
            + "|MAIS UN VRAI GUERRIER|NE CESSE JAMAIS|DE S'ENTRAINER.|LA ROUTE CONTINUE,"
            + "|UN COMBAT A LA FOIS.|LES VIEUX AMIS ATTENDENT|A LA MAISON. DE NOUVEAUX"
            + "|RIVAUX ATTENDENT AILLEURS.|||CE N'EST PAS LA FIN.|C'EST UN NOUVEAU DEPART.|"
            + "|MERCI D'AVOIR JOUE !|",
        "EL TORNEO HA TERMINADO.|EL ULTIMO RIVAL HA CAIDO|Y EL PUBLICO CALLA.||"
            + "|PERO UN VERDADERO GUERRERO|NUNCA DEJA DE ENTRENAR.|EL CAMINO SIGUE,"
            + "|PELEA A PELEA.||LOS VIEJOS AMIGOS ESPERAN|EN CASA. NUEVOS RIVALES"
            + "|ESPERAN POR EL MUNDO.|||ESTO NO ES EL FINAL.|ES UN NUEVO COMIENZO.|"
            + "|GRACIAS POR JUGAR!|",
    };

    /** Story pages per ending, from text 312 on (GameScreen stageOffsets, SoundManager). */
    static final int[] STORY_PAGES = {2, 3, 4, 7, 3, 2, 5, 2, 4, 5, 5, 3};

    static void writeTexts() throws IOException {
        String[] files = {"english", "italian", "german", "french", "spanish"};
        for (int lang = 0; lang < 5; lang++) {
            String[] lines = new String[537];
            Arrays.fill(lines, "");
            for (String entry : TEXTS) {
                String[] f = entry.split("[|=]");
                lines[Integer.parseInt(f[0])] = entry.contains("=")
                    ? lines[Integer.parseInt(f[1])] : f[f.length == 2 ? 1 : 1 + lang];
            }
            // Special move names 44-70 (move list order) and their commands 71-97.
            for (int i = 0; i < 27; i++) {
                lines[44 + i] = "SPECIAL " + (i + 1);
                lines[71 + i] = "COMMAND " + (i + 1);
            }
            String[] quotes = QUOTES[lang].split("\\|", -1);
            for (int i = 0; i < 144; i++) {
                lines[132 + i] = quotes[i % 12];
            }
            String[] story = STORY[lang].split("\\|", -1);
            check(story.length == 20 && quotes.length == 12, "story or quote table");
            int line = 312;
            for (int pages : STORY_PAGES) {
                for (int p = 0; p < pages; p++) {
                    int page = p == pages - 1 ? 3 : p == 0 ? 0 : 2 - p % 2;
                    for (int i = 0; i < 5; i++) {
                        lines[line++] = story[page * 5 + i];
                    }
                }
            }
            check(line == 537, "story covers 312-536");
            StringBuilder s = new StringBuilder("\uFEFF");
            for (String l : lines) {
                check(l.chars().allMatch(c -> c >= 32 && c < 127), "ASCII text: " + l);
                s.append(l).append('\n');
            }
            write(files[lang] + ".txt", s.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * 5x7 glyphs: the character, then seven rows of five pixels in base 32 (bit 4 = left column).
     * The last five entries are the accents acute, grave, circumflex, tilde and diaeresis.
     */
    static final String GLYPHS = "0EHJLPHE14C4444E2EH1248V3V2421HE426AIV225VGU11HE668GUHHE7V124888"
        + "8EHHEHHE9EHHF12CAEHHVHHHBUHHUHHUCEHGGGHEDSIHHHISEVGGUGGVFVGGUGGGGEHGNHHFHHHHVHHHIE44444E"
        + "J72222ICKHIKOKIHLGGGGGGVMHRLLHHHNHHPLJHHOEHHHHHEPUHHUGGGQEHHHLIDRUHHUKIHSFGGE11UTV444444"
        + "UHHHHHHEVHHHHHA4WHHHLLLAXHHA4AHHYHHHA444ZV1248GV!4444404\"AAA0000#AAVAVAA%OP248J3"
        + "&CIK8LID'4480000(2488842)8422248*04LEL40+044V440,0000C48-000V000.00000CC/01248G0"
        + ":0CC0CC0;0CC0C48<248G842=00V0V00>8421248?EH12404[E88888E]E22222E_000000V"
        + "a2400000b8400000c4A00000dDM00000eA000000";

    /**
     * Writes font <name>: an indexed 1-bit PNG of exactly pngSize bytes with its 2-entry PLTE at
     * byte 41, the .pal file with one 2-colour palette per colour, and the .bin map (640 or 652
     * bytes: 256 codes, then 6-byte glyph records [w, h, srcX, srcY, 0, rise]).
     */
    static void font(String name, int scale, int pngSize, int binSize, int[] colours)
            throws IOException {
        int count = (binSize - 256) / 6;
        int glyphs = GLYPHS.length() / 8;
        check(GLYPHS.length() == 64 * 8, "glyph table");
        int cw = 6 * scale, ch = 8 * scale, w = 16 * cw, h = (count + 15) / 16 * ch;
        int stride = 1 + w / 8;
        byte[] raw = new byte[h * stride]; // 1-bit rows, each after its filter byte 0
        byte[] bin = new byte[binSize];
        Arrays.fill(bin, 0, 256, (byte) 255);
        for (int g = 0; g < count; g++) {
            // Glyphs between the character set and the accents repeat glyph 0 and map no code.
            int src = g < glyphs - 5 ? g : g >= count - 5 ? glyphs - count + g : 0;
            char c = GLYPHS.charAt(src * 8);
            int x0 = g % 16 * cw, y0 = g / 16 * ch, left = 5, right = -1, rows = 0;
            for (int r = 0; r < 7; r++) {
                int bits = Character.digit(GLYPHS.charAt(src * 8 + 1 + r), 32);
                for (int col = 0; col < 5; col++) {
                    if ((bits >> (4 - col) & 1) != 0) {
                        left = Math.min(left, col);
                        right = Math.max(right, col);
                        rows = r + 1;
                        for (int i = 0; i < scale * scale; i++) {
                            int x = x0 + col * scale + i % scale;
                            raw[(y0 + r * scale + i / scale) * stride + 1 + x / 8] |= 0x80 >> x % 8;
                        }
                    }
                }
            }
            boolean accent = g >= count - 5;
            int gh = accent ? Math.max(rows, 2) * scale : 7 * scale;
            int gw = (right - left + 1) * scale + scale - 1;
            System.arraycopy(le(1, gw, gh, x0 + left * scale, y0, 0, accent ? 10 * scale : gh), 0,
                bin, 256 + 6 * g, 6);
            if (!accent && g < glyphs - 5) {
                bin[c] = (byte) g;
                if (c >= 'A' && c <= 'Z') {
                    bin[c + 32] = (byte) g;
                }
            }
        }
        check(bin['A'] != (byte) 255 && bin[256 + bin['A'] * 6 + 1] == 7 * scale, "glyph A");
        byte[] png = png(w, h, 1, 3, palette(0xFFFFFF), raw, pngSize);
        check(png.length == pngSize && new String(png, 37, 4, StandardCharsets.ISO_8859_1)
            .equals("PLTE"), name + ".png size and PLTE offset");
        ByteArrayOutputStream pal = new ByteArrayOutputStream();
        pal.write(le(2, 41, 0, 10, 0));
        for (int colour : colours) {
            byte[] p = palette(colour);
            pal.write(p, 0, 6);
            pal.write(crc("PLTE", p));
        }
        check(pal.size() == 8 + 10 * colours.length, name + ".pal size");
        write(name + ".png", png);
        write(name + ".pal", pal.toByteArray());
        write(name + ".bin", bin);
    }

    /** Two palette entries: black (transparent through tRNS) and the glyph colour. */
    static byte[] palette(int rgb) {
        return new byte[] {0, 0, 0, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
    }

    static void writeFonts() throws IOException {
        font("lfont", 2, 735, 640, new int[] {0xFF0000, 0xCF6110});
        font("nfont", 1, 469, 652, new int[] {0xFFFFFF, 0x000000, 0xFF6020, 0xFF0000, 0xFFFF00,
            0x808080, 0xF98C3D, 0xE0A040, 0x0044AA});
    }

    static byte[] crc(String type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(type.getBytes(StandardCharsets.ISO_8859_1));
        c.update(data);
        return ByteBuffer.allocate(4).putInt((int) c.getValue()).array();
    }

    static void chunk(ByteArrayOutputStream o, String type, byte[] data) {
        o.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        o.writeBytes(type.getBytes(StandardCharsets.ISO_8859_1));
        o.writeBytes(data);
        o.writeBytes(crc(type, data));
    }

    /**
     * A PNG of colour type 6 (RGBA) or 3 (indexed, then with plte and a tRNS making entry 0
     * transparent). A nonzero size pads the file to exactly that size with a tEXt chunk.
     */
    static byte[] png(int w, int h, int depth, int type, byte[] plte, byte[] raw, int size)
            throws IOException {
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream dz = new DeflaterOutputStream(z, new Deflater(9))) {
            dz.write(raw);
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(o, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) depth)
            .put((byte) type).array());
        if (plte != null) {
            chunk(o, "PLTE", plte);
            chunk(o, "tRNS", new byte[] {0});
        }
        chunk(o, "IDAT", z.toByteArray());
        int pad = size - o.size() - 12;
        if (size > 0 && pad != 0) {
            check(pad >= 14, "room for the tEXt padding");
            byte[] text = new byte[pad - 12];
            Arrays.fill(text, (byte) 'x');
            text[0] = 'C';
            text[1] = 0;
            chunk(o, "tEXt", text);
        }
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    /** An RGBA PNG, checked to hold no "PLTE" bytes (palette swaps search for them). */
    static byte[] rgba(Img im) throws IOException {
        ByteBuffer raw = ByteBuffer.allocate(im.h * (1 + 4 * im.w));
        for (int i = 0; i < im.px.length; i++) {
            if (i % im.w == 0) {
                raw.put((byte) 0); // filter type of the row
            }
            raw.putInt(Integer.rotateLeft(im.px[i], 8)); // ARGB to RGBA
        }
        byte[] png = png(im.w, im.h, 8, 6, null, raw.array(), 0);
        check(!new String(png, StandardCharsets.ISO_8859_1).contains("PLTE"), "no PLTE bytes");
        return png;
    }

    /** A small ARGB canvas. */
    static class Img {
        final int w, h;
        final int[] px;

        Img(int w, int h) {
            this.w = w;
            this.h = h;
            px = new int[w * h];
        }

        Img rect(int x, int y, int rw, int rh, int argb) {
            for (int j = y; j < y + rh; j++) {
                for (int i = x; i < x + rw; i++) {
                    px[j * w + i] = argb;
                }
            }
            return this;
        }

        /** A filled box with a dark 1-pixel outline. */
        Img box(int x, int y, int rw, int rh, int argb) {
            return rect(x, y, rw, rh, 0xFF202020).rect(x + 1, y + 1, rw - 2, rh - 2, argb);
        }

        /** A right-pointing triangle filling the w x h canvas (the cursor). */
        Img arrow(int argb) {
            for (int y = 0; y < h; y++) {
                rect(0, y, Math.max(1, w - Math.abs(2 * y - h + 1) * w / h), 1, argb);
            }
            return this;
        }
    }

    /** A fighter seen from the side, facing right: head, body, fist and two legs. */
    static Img figure(Img im, int argb) {
        return im.box(13, 0, 14, 14, argb).box(8, 13, 24, 32, argb).box(30, 17, 10, 8, argb)
            .box(9, 44, 10, 28, argb).box(21, 44, 10, 28, argb);
    }

    static void writeImages() throws IOException {
        write("1.png", rgba(new Img(12, 12).arrow(0xFFFF2020)));
        write("capcom.png", rgba(new Img(120, 40).box(0, 0, 120, 40, 0xFF2040A0)));
        write("zzz.png", rgba(new Img(16, 16).rect(0, 0, 16, 16, 0xFF000000)));
        String[] story = ("ery1 ery2 eho1 eho2 ebl1 ebl2 egu1 egu2 eke1 eke2 ech1 ech2 eza1 eza2"
            + " edh1 edh2 eba ebi esa eve").split(" ");
        for (int i = 0; i < story.length; i++) {
            write(story[i] + ".png", rgba(new Img(160, 96).box(0, 0, 160, 96,
                COLOURS[i / 2 % 12])));
        }
        for (int i = 0; i < 12; i++) {
            // A stage: sky over a floor band, left clear at the top where the health bars are
            // drawn beneath the sprites; the loader takes the file as one plain PNG.
            Img bg = new Img(384, 240).rect(0, 40, 384, 200, 0xFF304870 + i * 0x000A0600)
                .rect(0, 200, 384, 40, 0xFF705030);
            write("bg_" + STAGES[i] + ".jar", rgba(bg));
        }
        // img_bt_base.jar: grid images get ten frames of the size the code cuts them into.
        int[][] sizes = {{740, 52}, {740, 52}, {16, 16}, {16, 16}, {16, 16}, {220, 24}, {62, 26},
            {180, 20}, {16, 16}, {130, 14}, {16, 16}, {600, 24}, {16, 16}, {16, 16}, {600, 24},
            {42, 24}, {180, 22}, {2, 2}, {55, 80}};
        byte[][] base = new byte[19][];
        for (int i = 0; i < 19; i++) {
            Img im = new Img(sizes[i][0], sizes[i][1]);
            if (i == 6 || i == 15 || i == 18) {
                im.box(0, 0, im.w, im.h, 0xFF40C0FF); // projectiles
            }
            base[i] = rgba(im);
        }
        write("img_bt_base.jar", imageJar(base, 10846));
        // img_title.jar: twelve portraits, the cursor (4) and the two 12x12 icon grids (28, 29).
        int[] portraits = {22, 19, 2, 18, 20, 3, 27, 5, 25, 23, 1, 0};
        byte[][] title = new byte[30][];
        Arrays.fill(title, rgba(new Img(16, 16)));
        for (int c = 0; c < 12; c++) {
            title[portraits[c]] = rgba(new Img(26, 32).box(0, 0, 26, 32, COLOURS[c])
                .box(7, 3, 12, 12, COLOURS[c]));
        }
        title[4] = rgba(new Img(12, 12).arrow(0xFFFF2020));
        Img icons = new Img(96, 12);
        for (int f = 0; f < 8; f++) {
            icons.box(f * 12, 0, 12, 12, 0xFFFFC020);
        }
        title[28] = rgba(icons);
        title[29] = title[28];
        write("img_title.jar", imageJar(title, 0));
        for (int c = 0; c < 12; c++) {
            byte[] part = rgba(figure(new Img(FW, FH), COLOURS[c]));
            byte[] first = part;
            if (c == 3) {
                // Fighter 3's projectile is cut from entry 0 at (190, 264), 42 x 28.
                first = rgba(figure(new Img(232, 292), COLOURS[c]).box(190, 264, 42, 28,
                    0xFF40C0FF));
            }
            write("img_" + JARS[c] + ".jar", imageJar(new byte[][] {first, part}, 0));
        }
        for (int c = 0; c < 12; c++) {
            // Alternate colours: new PLTE triples and the CRC of "PLTE" + triples.
            byte[] rgb = new byte[(c == 1 || c == 6 ? 9 : 16) * 3];
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = (byte) (i * 16 + c * 8);
            }
            write(JARS[c].replace("cunli", "chunli") + "2p.bin",
                ByteBuffer.allocate(rgb.length + 4).put(rgb).put(crc("PLTE", rgb)).array());
        }
    }

    /**
     * An image archive: [4..7] end of the last entry, [8..11] entry count, then absolute int
     * offsets. With a nonzero size the entries end exactly there, after zero padding.
     */
    static byte[] imageJar(byte[][] entries, int size) {
        int n = entries.length, total = 0;
        for (byte[] e : entries) {
            total += e.length;
        }
        int table = 12 + 4 * n;
        int end = size > 0 ? size : table + total;
        check(end - total >= table, "image archive of " + size + " bytes");
        ByteBuffer b = ByteBuffer.allocate(end).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(4, end).putInt(8, n);
        int off = end - total;
        for (int i = 0; i < n; i++) {
            b.putInt(12 + 4 * i, off);
            b.put(off, entries[i]);
            off += entries[i].length;
        }
        return b.array();
    }

    static void writeSounds() throws IOException {
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        // RIFF/WAVE, PCM mono 8 kHz 8-bit, eight samples of silence (0x80).
        ByteBuffer wav = ByteBuffer.allocate(52).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(44).put("WAVEfmt ".getBytes()).putInt(16).put(le(2, 1, 1))
            .put(le(4, 8000, 8000)).put(le(2, 1, 8)).put("data".getBytes()).putInt(8)
            .putLong(0x8080808080808080L);
        for (String se : ("jingle_serif jingle_vs se_cursor_push se_elec se_futtobi se_guard"
                + " se_hit1 se_hit2 se_piyori se_rolling se_swing1 se_swing2 se_tyakuti").split(" ")) {
            write(se + ".mid", midi);
        }
        for (String v : "v_hadou v_shoryu v_sonicb v_win v_lose".split(" ")) {
            write(v + ".wav", wav.array());
        }
        for (String s : STAGES) {
            write("bgm_" + s + ".mid", midi);
        }
    }

    /** Frame table ids per fighter (loadFighterData), as ids and inclusive ranges. */
    static final String[] FRAME_LISTS = {"0-10 12 17 21 30 34 38 41-68 70 73 75 77 79 81",
        "101-135 138 139 142 149-151 153 155 156 159 161-165 168 175 176",
        "189-215 217 220 224 228 231 235-238 241-245 247-250 252 259-268",
        "287-329 331 336 343 348 349 359 361-372",
        "380-390 392 397 401 410 414 418 421-448 450 453 455 457 459 461 463 464",
        "465-504 506 516 520 525 537 538 541-550",
        "569 571 575 576 578 580-614 617 623 625 630 642 644 646 647", "655-733", "752-806",
        "825-874", "893-955", "974-1034"};
    /** Start rows used by the per-fighter init code: {fighter, list position, start row}. */
    static final int[][] STARTS = {{1, 19, 9}, {1, 12, 1}, {1, 13, 1}, {1, 15, 1}, {1, 16, 1},
        {2, 22, 10}, {2, 17, 1}, {2, 18, 1}, {2, 19, 1}, {2, 20, 1}, {11, 58, 3}, {11, 5, 6}};
    static final int[] FRAME_LIST_ID = {100, 188, 286, 379, 100, 568, 654, 751, 824, 892, 973, 1052};
    static final int[] KEYFRAME_ID = {83, 3784, 269, 3795, 83, 551, 3806, 734, 807, 875, 956, 1035};
    static final int[] CELL_ID = {94, 182, 280, 373, 94, 562, 648, 745, 818, 886, 967, 1046};
    static final int[] BODY_ID = {1053, 1274, 1477, 1714, 1912, 2118, 2316, 2540, 2787, 3036, 3283,
        3519};
    static final int[] FLAG_ID = {1210, 1419, 1634, 1858, 2062, 2260, 2472, 2705, 2962, 3212, 3457,
        3694};
    static final int[] HEADER_ID = {1268, 1471, 1708, 1906, 2112, 2310, 2534, 2781, 3030, 3277,
        3513, 3760};
    static final int[] SEQUENCE_ID = {1085, 1306, 1509, 1746, 1944, 2150, 2348, 2572, 2819, 3068,
        3315, 3551};
    /** Branch scripts per AI behaviour (loadStageData's frameLimits), ids right after FLAG_ID's 8. */
    static final int[][] BRANCHES = {{6, 6, 7, 7, 6, 6, 6, 6}, {6, 6, 4, 4, 6, 6, 6, 6},
        {10, 10, 8, 8, 7, 7, 8, 8}, {6, 6, 5, 5, 4, 4, 5, 5}, {5, 5, 6, 6, 4, 4, 6, 6},
        {6, 6, 4, 4, 6, 6, 5, 5}, {7, 7, 5, 5, 8, 8, 7, 7}, {10, 10, 9, 9, 8, 8, 7, 7},
        {8, 8, 8, 6, 6, 6, 9, 9}, {9, 9, 7, 7, 7, 6, 6, 6}, {6, 6, 6, 6, 6, 6, 6, 6},
        {8, 8, 7, 7, 7, 7, 7, 7}};
    /** The plainest AI script: header, command 0 with argument 0, then 0x80 back to the start. */
    static final byte[] SCRIPT = {0, 0, 0, (byte) 0x80};
    /**
     * A behaviour's main script: command 2 walks to 48 px from the opponent (stepThrow, offset
     * code 2; a point that the stage bound or the push between the two leaves in reach), command 5
     * queues a standing attack (stepCrouch's movePending, index 0), then the wait and 0x80 of
     * SCRIPT.
     */
    static final byte[] MAIN = {0, 4, 2, 0, 10, 0, 0, 0, 0, 0, (byte) 0x80};
    static final int[] ROW_COUNT = {2, 3, 1, 4, 2, 2, 12, 2, 1, 1, 1, 3};
    /** Animation slot rows per fighter (cellBounds rows, resource 3868 + n). */
    static final int[] SLOT_ROWS = {43, 32, 32, 45, 44, 47, 41, 42, 44, 40, 41, 40};
    /** Columns per animation slot row; loadFrame reads columns up to 8 and more. */
    static final int SLOT_COLUMNS = 12;
    /** Box record counts per cell table 0-5, buildFighterTables. */
    static final int[][] CELL_COUNTS = {{45, 38, 33, 38, 45, 38, 32, 40, 9, 11, 14, 11},
        {29, 25, 21, 24, 29, 27, 18, 16, 10, 10, 10, 9}, {26, 24, 20, 20, 26, 28, 17, 12, 9, 9, 6, 12},
        {2, 2, 3, 3, 2, 2, 2, 2, 3, 4, 3, 4}, {48, 60, 49, 40, 48, 63, 40, 38, 18, 22, 20, 11},
        {6, 6, 6, 4, 6, 4, 5, 7, 6, 4, 4, 4}};
    /**
     * Box records [x, y, half width, half height] of the six cell tables, which frame columns 4-9
     * index: head, body and legs hurt boxes, critical box, attack (12 bytes: ..., kind 0, hit id
     * 1, type 0) and push box. Y grows upwards from the fighter's feet.
     */
    static final int[][] BOXES = {{0, 84, 10, 12}, {0, 56, 16, 20}, {0, 20, 14, 20},
        {0, 56, 16, 48}, {40, 64, 16, 12, 0, 1, 0, 0, 0, 0, 0, 0}, {0, 48, 12, 48}};
    /**
     * Frame tables that attacks play, so they carry an attack box on row 1: the normal attacks
     * (the buttons load tables 5 to 12) and the special moves from 32 on, fighter 2's attacks that
     * selectMove starts (attackFrameRow 2, 8, 12, 20 and 28 play tables 28, 31, 30, 29 and 26)
     * and fighter 11's standing CPU attacks (cpuFrames 1 to 3 play tables 24 to 26). Idle and walk
     * (0, 1), jumps, crouch and guard (2 to 4) and the other hit reactions (13 to 31) have none.
     */
    static final int FIRST_NORMAL_ATTACK = 5, LAST_NORMAL_ATTACK = 12, FIRST_ATTACK_SLOT = 32;
    /**
     * The guard states show tables 9 (enterStandGuard, standing) and 11 (enterCrouchGuard, crouching); their
     * rows carry the guard type in column 13 (checkHit's guard tables: 2 full, 1 partial) and no
     * attack box.
     */
    static final int STAND_GUARD = 9, CROUCH_GUARD = 11;
    /**
     * The jump (startJumpArc) shows table 4, whose row 0 is the crouch before lift-off: 6 ticks with
     * frame code 1, as liftOff lifts off once the low byte is 0. Fighter 6's down, up and
     * punch (updateMove) throws in that crouch.
     */
    static final int JUMP = 4;
    static final int TOTAL = 321567, TABLE_END = 12 + 4 * 3880;

    /**
     * A frame table of little-endian shorts, 20 (wide) or 13 (narrow) a row: every row lasts 3
     * ticks and the last one links by 0x8001 with step 0, so the animation plays and then holds.
     * The code is negative, carries no flag bits, and its low byte 1 is the end flag that the
     * rise from a knockdown waits for and a column and draw record that exist for the states
     * that pick the next table's column by the low byte.
     * Wide rows carry the hurt boxes (columns 4-6) and the push box (9); rows from..to-1 carry
     * attack box 1 (column 8).
     */
    static byte[] frames(int rows, boolean wide, int from, int to) {
        int cols = wide ? 20 : 13;
        int[] t = new int[rows * cols];
        for (int r = 0, o = 0; r < rows; r++, o += cols) {
            t[o] = 3;
            t[o + 1] = r == rows - 1 ? 0x8001 : 0;
            if (wide) {
                t[o + 4] = t[o + 5] = t[o + 6] = t[o + 9] = 1;
            }
            t[o + 8] = r >= from && r < to ? 1 : 0;
        }
        return le(2, t);
    }

    static int[] ids(String list) {
        return Arrays.stream(list.split(" ")).flatMapToInt(r -> {
            String[] b = r.split("-");
            return java.util.stream.IntStream.rangeClosed(Integer.parseInt(b[0]),
                Integer.parseInt(b[b.length - 1]));
        }).toArray();
    }

    static void writeArchive() throws IOException {
        byte[][] e = new byte[3880][];
        Arrays.fill(e, new byte[0]);
        // Start-up tables (advanceLoad, SoundManager.update); unknown readers get zeros.
        e[3779] = new byte[145];
        // The CPU's eight timings per skill level (computeAi's aiParams: base rows, then random
        // extras): waits and the counter delay of 30 ticks, so a script's wait takes time.
        e[3777] = new byte[512];
        Arrays.fill(e[3777], 0, 256, (byte) 30);
        e[3782] = new byte[256];
        // The energy table (updateEnergy) holds 30 bytes for each of the three difficulties.
        e[3783] = new byte[90];
        // Twelve defence rows of 32 (bytesG) and the damage variance.
        e[3771] = new byte[384];
        e[3766] = new byte[512];
        // The CPU's random ranges (attackRangeTable, stepAttack) and offset codes
        // (throwOffsetTable, stepThrow): 8 rows of 32, a walk of 32 and offset code 0 (16).
        e[3772] = le(1, fill(256, 32));
        e[3773] = new byte[256];
        // Damage: 8 for every move kind (17 rows of 32 attacker levels) and every special kind
        // (records of 8 bytes: health shift, low and high attacker health with their damage).
        e[3780] = le(1, fill(576, 8));
        e[3778] = new byte[512];
        for (int i = 0; i < 64; i++) {
            System.arraycopy(le(1, 2, 0, 8, 0, 8), 0, e[3778], i * 8, 5);
        }
        e[3818] = e[3820] = new byte[256];
        // The skill bit masks of the CPU's hold timers (rollDecrement, rollDecrementAlt): one
        // int per skill level, a chance of one in two.
        e[3776] = e[3781] = le(4, fill(64, 0x55555555));
        // Walk and jump speeds: 384 (1.5 pixels a tick) serves both.
        // 3768: per fighter and jump direction (forward, back, straight up) the speeds x, y and
        // their decelerations in 1/256 pixel; 3769: per fighter the forward and back walk speed.
        // The engine negates speeds for a fighter that faces right, so forward is negative here.
        int[] jumps = new int[256], walks = new int[256];
        for (int i = 0; i < 64; i++) {
            int direction = i % 3;
            jumps[i * 4] = direction == 0 ? -512 : direction == 1 ? 512 : 0;
            jumps[i * 4 + 2] = 1536;
            jumps[i * 4 + 3] = 60;
        }
        for (int i = 0; i < 256; i++) {
            walks[i] = i % 2 == 0 ? -384 : 384;
        }
        e[3768] = le(2, jumps);
        e[3769] = le(2, walks);
        // One AI move sequence for each of a fighter's 32 moves (loadStageData).
        e[3867] = le(1, fill(384, 1));
        // Projectile animations (loadSprites): group 2 (fighter 7's flame) has no attack entries.
        int[] effects = {3823, 3824, 3825, 3826, 3827, 3828, 3829, 3831, 3832, 3830, 3833, 3834,
            3835, 3836, 3837, 3838};
        for (int id : effects) {
            e[id] = id >= 3829 && id <= 3832 ? frames(4, false, 0, 0) : frames(4, false, 0, 4);
        }
        for (int n = 0; n < 12; n++) {
            // drawFighter's part index and scale for each low byte of the frame codes used: 0 to 2.
            e[3843 + n] = le(1, 0, 50, 100, 0, 50, 100, 0, 50, 100);
            int[] parts = new int[150];
            for (int p = 0; p < 30; p++) {
                parts[p * 5 + 3] = FW;
                parts[p * 5 + 4] = FH;
            }
            e[3855 + n] = le(4, parts);
            e[3868 + n] = le(1, fill(SLOT_ROWS[n], SLOT_COLUMNS));
            e[FRAME_LIST_ID[n]] = new byte[4 * ROW_COUNT[n]];
            for (int i = 0; i < 11; i++) {
                e[KEYFRAME_ID[n] + i] = new byte[8];
            }
            for (int k = 0; k < 6; k++) {
                ByteArrayOutputStream cell = new ByteArrayOutputStream();
                for (int i = 0; i < CELL_COUNTS[k][n]; i++) {
                    cell.writeBytes(le(1, BOXES[k]));
                }
                e[CELL_ID[n] + k] = cell.toByteArray();
            }
            int[] ids = ids(FRAME_LISTS[n]);
            check(ids.length == new int[] {51, 53, 56, 61, 53, 56, 48, 79, 55, 50, 63, 61}[n],
                "frame table count of fighter " + n);
            for (int pos = 0; pos < ids.length; pos++) {
                int start = 0;
                for (int[] s : STARTS) {
                    start = s[0] == n && s[1] == pos ? s[2] : start;
                }
                boolean guard = pos == STAND_GUARD || pos == CROUCH_GUARD;
                boolean attack = pos >= FIRST_ATTACK_SLOT
                    || pos >= FIRST_NORMAL_ATTACK && pos <= LAST_NORMAL_ATTACK && !guard
                    || n == 2 && (pos == 26 || pos >= 28 && pos <= 31)
                    || n == 11 && pos >= 24 && pos <= 26;
                e[ids[pos]] = frames(start + 9, true, attack ? 1 : 0, attack ? 2 : 0);
                // Row 1 of a special move's table is its release frame: frame code 0x101, the high
                // byte 1 that fighter 3's projectile and leap wait for, the frame 1 of fighter 7's.
                if (pos >= FIRST_ATTACK_SLOT) {
                    e[ids[pos]][(20 + 1) * 2] = e[ids[pos]][(20 + 1) * 2 + 1] = 1;
                    // Its last row ends on 0x8000: the throws (table 38) take any low byte in the
                    // air as a sound to play and clear, and step on past the end.
                    e[ids[pos]][((start + 8) * 20 + 1) * 2] = 0;
                    // Row 2 of fighters 1 and 2's special moves ends the dash's rebound (code 2).
                    if (n == 1 || n == 2) {
                        e[ids[pos]][(20 * 2 + 1) * 2] = 2;
                    }
                }
                if (pos == JUMP) {
                    e[ids[pos]][0] = 6;
                    e[ids[pos]][2] = 1;
                }
                for (int r = 0; guard && r < start + 9; r++) {
                    e[ids[pos]][(r * 20 + 13) * 2] = (byte) (pos == STAND_GUARD ? 2 : 1);
                }
            }
            // The walk back (slot 0, 1 of writeSequences) guards too: runTurnState leaves the
            // guard state whenever a direction is held, so the tick between two guard states walks
            // back. Table 0 gets one more row, 9, that holds the standing guard type.
            byte[] back = frames(1, true, 0, 0);
            back[13 * 2] = 2;
            e[ids[0]] = ByteBuffer.allocate(e[ids[0]].length + back.length).put(e[ids[0]]).put(back)
                .array();
            // AI tables (loadStageData): per move 64 sequence choices and one sequence that
            // ends at once; per behaviour a main script and its branches, whose row 0 holds 32
            // choices. After them the skill bit masks, one int per skill level, that let the CPU
            // take a chance one time in two, and its reach for each of the 32 moves.
            for (int i = 0; i < 32; i++) {
                e[BODY_ID[n] + i] = new byte[64];
                e[SEQUENCE_ID[n] + i] = le(1, 0, 0x80);
            }
            int layer = FLAG_ID[n] + 8;
            for (int i = 0; i < 8; i++) {
                e[FLAG_ID[n] + i] = MAIN;
                for (int j = 0; j < BRANCHES[n][i]; j++) {
                    e[layer++] = j == 0 ? new byte[32] : SCRIPT;
                }
            }
            check(layer == HEADER_ID[n], "branches of fighter " + n + " end below its header");
            for (int j = 0; j < 6; j++) {
                e[HEADER_ID[n] + j] = j == 1 ? le(2, fill(32, 64)) : le(4, 0x55555555);
            }
        }
        int total = 0;
        for (byte[] entry : e) {
            check(entry.length <= 10240, "entry of at most one file");
            total += entry.length;
        }
        int off = TOTAL - total;
        check(off >= TABLE_END, "archive data " + total + " fits in " + (TOTAL - TABLE_END));
        ByteBuffer s = ByteBuffer.allocate(TOTAL).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 3880; i++) {
            s.putInt(12 + 4 * i, off);
            s.put(off, e[i]);
            off += e[i].length;
        }
        check(off == TOTAL, "last entry ends the stream");
        for (int l = 1; l <= 32; l++) {
            int from = (l - 1) * 10240;
            write(String.format("_Jar%03d.jar", l), Arrays.copyOfRange(s.array(), from,
                Math.min(from + 10240, TOTAL)));
        }
        check(new File(out, "_Jar032.jar").length() == 4127, "_Jar032.jar is 4127 bytes");
    }

    /**
     * st_a.seq .. st_n.seq (loadStageSequence, "st_" + (char) ('a' + n)): records [row, count,
     * (column, table, start row) x count], ended by -1. For fighters 0-11 every animation slot
     * (row, column) gets frame table number row, the walk back (0, 1) from row 9 on; 12 and 13
     * attach nothing.
     */
    static void writeSequences() throws IOException {
        for (int n = 0; n < 14; n++) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            for (int row = 0; n < 12 && row < SLOT_ROWS[n]; row++) {
                o.write(row);
                o.write(SLOT_COLUMNS);
                for (int col = 0; col < SLOT_COLUMNS; col++) {
                    int start = row == 0 && col == 1 ? 9 : 0;
                    o.writeBytes(new byte[] {(byte) col, (byte) row, (byte) start});
                }
            }
            o.write(-1);
            write("st_" + (char) ('a' + n) + ".seq", o.toByteArray());
        }
    }
}
