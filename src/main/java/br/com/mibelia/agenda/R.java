package br.com.mibelia.agenda;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_agenda = 2131034112;
        private drawable() {}
    }

    public static final class style {
        public static int Tema = 2131361797;
        private style() {}
    }
}
