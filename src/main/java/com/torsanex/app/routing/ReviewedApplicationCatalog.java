/*
 * Builds a fixed, read-only catalogue of application packages, each tied to a category, an https
 * evidence link, a description and an evidence kind. The static initializer adds a few
 * hand-written entries first, then appends package lists through two helpers that share one
 * insertion-ordered set of seen package names, so the first listing of a package wins and later
 * repeats are dropped. After that it indexes the entries by package, rejects any duplicate, and
 * publishes an unmodifiable list, map and name set. Callers only read the catalogue through
 * `entries`, `packageNames` and `find`.
 */
package com.torsanex.app.routing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Catalogue of reviewed applications, each with the evidence URL and
 * description explaining why the package is listed.
 */
public final class ReviewedApplicationCatalog {
    public static final int VERSION = 5;
    /**
     * Evidence link shared by every entry that the initializer adds with the SOURCE_CATALOG kind.
     */
    public static final String SOURCE_URL = "https://github.com/example-org/ruray/blob/4487059602bc323a406374b1f17f5da8f602e727/app/src/main/java/io/github/exampleorg/ruray/utils/GovAppScanner.kt";
    /**
     * Evidence link shared by every entry that the initializer adds with the SOURCE_PROCESS_RULE
     * kind.
     */
    public static final String PROC_RU_SOURCE_URL = "https://github.com/example-user/routing/blob/28e60ea4fb1a29e5d57e7ac525da05aacf17f48f/release/proc-ru.yaml";
    public static final String RURAY_SOURCE_URL = "https://github.com/example-org/ruray/blob/4487059602bc323a406374b1f17f5da8f602e727/app/src/main/java/io/github/exampleorg/ruray/utils/GovAppScanner.kt";
    /**
     * Each package name is appended to this prefix, so every RuStore-identity entry gets its own
     * link that still passes the https check in the Entry constructor.
     */
    private static final String RUSTORE_SOURCE_URL_PREFIX = "https://www.rustore.ru/catalog/app/";

    /**
     * Categories only group entries. No code in this class branches on them, and a package keeps
     * the category of the list where it first appears.
     */
    public enum Category {
        BANK,
        GOVERNMENT,
        SHOPPING,
        DELIVERY,
        MAPS,
        TRANSPORT,
        OPERATOR,
        MEDIA
    }

    /**
     * Kind of evidence recorded for an entry. SOURCE_CATALOG, SOURCE_PROCESS_RULE
     * and RUSTORE_IDENTITY only confirm membership or package identity and are
     * not evidence of an observed VPN failure.
     */
    public enum EvidenceKind {
        CONTENT_RESTRICTION,
        TROUBLESHOOTING,
        /**
         * The enum constants with a description argument use the second constructor. The two
         * before them use the no-argument constructor and share its generic text.
         */
        SOURCE_CATALOG("Pinned source catalogue membership only; not VPN-failure evidence."),
        SOURCE_PROCESS_RULE("Pinned process-rule source membership only; not VPN-failure evidence."),
        RUSTORE_IDENTITY("RuStore listing confirms package identity only; not VPN-failure evidence.");

        /**
         * Text that the helper methods copy into the issue description of each generated entry.
         * The outer class can read this private field directly because it is nested in the same
         * top-level class.
         */
        private final String description;

        /**
         * Used by CONTENT_RESTRICTION and TROUBLESHOOTING. The hand-written entries with these
         * kinds pass their own description, so this text is never copied into any of them.
         */
        EvidenceKind() {
            this.description = "Official service evidence is recorded for this entry.";
        }

        EvidenceKind(String description) {
            this.description = description;
        }
    }

    /**
     * One immutable catalogue record. Instances can only be created inside this class, and the
     * constructor checks every field before it assigns any of them.
     */
    public static final class Entry {
        private final String label;
        private final String packageName;
        private final Category category;
        private final String evidenceUrl;
        private final String issueDescription;
        private final EvidenceKind evidenceKind;

        private Entry(
                String label,
                String packageName,
                Category category,
                String evidenceUrl,
                String issueDescription,
                EvidenceKind evidenceKind) {
            // Whitespace-only labels are rejected, because `trim()` turns them into an empty
            // string.
            if (label == null || label.trim().isEmpty()) {
                throw new IllegalArgumentException("Missing reviewed application label");
            }
            // The package name format rule lives in `RoutingSettings`. Because entries are built
            // in the static initializer, a failing check there makes class initialization fail
            // with ExceptionInInitializerError, and the catalogue cannot be loaded at all.
            if (!RoutingSettings.isValidPackageName(packageName)) {
                throw new IllegalArgumentException("Invalid reviewed application package");
            }
            if (evidenceUrl == null || !evidenceUrl.startsWith("https://")) {
                throw new IllegalArgumentException("Missing evidence URL");
            }
            // Whitespace-only descriptions are rejected in the same way as labels.
            if (issueDescription == null || issueDescription.trim().isEmpty()) {
                throw new IllegalArgumentException("Missing evidence description");
            }
            this.label = label;
            this.packageName = packageName;
            // Category and evidence kind are null-checked only after the string checks. A null
            // category therefore surfaces as a NullPointerException named "category", not as an
            // IllegalArgumentException.
            this.category = Objects.requireNonNull(category, "category");
            this.evidenceUrl = evidenceUrl;
            this.issueDescription = issueDescription;
            this.evidenceKind = Objects.requireNonNull(evidenceKind, "evidenceKind");
        }

        /**
         * For entries made by the helper methods, the label is the package name itself. Only the
         * hand-written entries carry a display name.
         */
        public String getLabel() {
            return label;
        }

        public String getPackageName() {
            return packageName;
        }

        public Category getCategory() {
            return category;
        }

        public String getEvidenceUrl() {
            return evidenceUrl;
        }

        /**
         * For generated entries this is the description of the entry's evidence kind. For
         * hand-written entries it is entry-specific text.
         */
        public String getIssueDescription() {
            return issueDescription;
        }

        /**
         * SOURCE_CATALOG, SOURCE_PROCESS_RULE and RUSTORE_IDENTITY mark membership or identity
         * only. Callers can use this value to tell those entries apart from service-specific
         * evidence.
         */
        public EvidenceKind getEvidenceKind() {
            return evidenceKind;
        }
    }

    /**
     * Insertion order of all catalogue entries: hand-written ones first, then source-catalogue,
     * process-rule and RuStore-identity entries in the order the lists are added below.
     */
    private static final List<Entry> ENTRIES;
    /**
     * Index used by `find`, holding exactly one entry per package name.
     */
    private static final Map<String, Entry> BY_PACKAGE;
    /**
     * Copy of the index's keys, so its iteration order matches ENTRIES.
     */
    private static final Set<String> PACKAGE_NAMES;

    static {
        // Local list that is filled here and then wrapped. Nothing outside the initializer holds
        // it, so the wrapper is the only way to reach it.
        List<Entry> entries = new ArrayList<>();
        // The hand-written entries are added before `seen` exists, so they are not filtered. A
        // repeat among them is caught only by the duplicate check further down.
        entries.add(new Entry(
                "Альфа-Банк",
                "ru.alfabank.mobile.android",
                Category.BANK,
                "https://alfabank.ru/help/t/retail/oshibki/ne-poluchilos-zaiti-v-prilozhenie/ne-poluchilos-zaiti-v-prilozhenie/vidite-nadpis-otsutstvuet-podklyuchenie-k-seti-proverte-setevoe-soedinenie-ne-poluchilos-voiti-ili-belii-ekran/",
                "Официальная поддержка рекомендует отключить VPN или прокси при сетевой ошибке, невозможности входа или белом экране.",
                EvidenceKind.TROUBLESHOOTING
        ));
        entries.add(new Entry(
                "Иви",
                "ru.ivi.client",
                Category.MEDIA,
                "https://ask.ivi.ru/knowledge-bases/10/articles/41791-oshibka-4530-vash-ip-adres-opredelyaetsya-kak-anonimnyij",
                "Иви ограничивает показ контента через VPN, открытый proxy или TOR по требованию правообладателей.",
                EvidenceKind.CONTENT_RESTRICTION
        ));
        entries.add(new Entry(
                "Кинопоиск",
                "ru.kinopoisk",
                Category.MEDIA,
                "https://yandex.ru/support/kinopoisk/ru/bugs/application",
                "Официальная поддержка сообщает о недоступности фильмов, телеканалов и матчей при VPN и рекомендует отключить VPN/прокси.",
                EvidenceKind.CONTENT_RESTRICTION
        ));
        entries.add(new Entry(
                "RUTUBE",
                "ru.rutube.app",
                Category.MEDIA,
                "https://rutube.ru/info/offline/",
                "Официальная FAQ указывает VPN как одну из причин проблем со скачиванием видео для офлайн-просмотра.",
                EvidenceKind.TROUBLESHOOTING
        ));

        // Packages already listed are skipped by the source lists below.
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        // Seeding `seen` with the hand-written packages makes them outrank every later list. For
        // example, "ru.ivi.client" and "ru.rutube.app" in the later MEDIA list are skipped, so
        // they keep their own links and descriptions.
        for (Entry entry : entries) {
            seen.add(entry.getPackageName());
        }

        // Lists after this point are processed in order, and a package keeps the category and
        // evidence of its first list. For example, "ru.beru.android" is added as SHOPPING, then
        // skipped when it appears again under DELIVERY.
        EvidenceKind sourceEvidenceKind = EvidenceKind.SOURCE_CATALOG;
        addSourceEntries(entries, seen, Category.MEDIA, SOURCE_URL, sourceEvidenceKind,
                "ru.oneme.app",
                "com.vkontakte.android",
                "ru.ok.android",
                "ru.ok.live",
                "im.tamtam",
                "ru.mail.mailapp",
                "ru.mail.cloud",
                "ru.mail.calendar",
                "ru.vk.store",
                "ru.nashstore.app");

        addSourceEntries(entries, seen, Category.BANK, SOURCE_URL, sourceEvidenceKind,
                "ru.sberbankmobile",
                "ru.sberbank.sberapps",
                "ru.sberbank.spasibo",
                "ru.sberbank.sberbankid",
                "ru.sberbankins.insapp",
                "ru.vtb24.mobilebanking.android",
                "ru.gazprombank.android.mobilebank.app",
                "ru.gazprompay.android",
                "ru.rosbank.android",
                "ru.rosbank.pro.android",
                "com.idamob.tinkoff.android",
                "ru.tinkoff.mvno",
                "ru.tinkoff.investing",
                "ru.alfadirect.app",
                "com.yandex.bank",
                "ru.rocketbank.r2d2",
                "com.hais.bank.netochka",
                "modulbank.ru.app",
                "ru.ozon.fintech.finance",
                "com.bspb.android",
                "ru.mtsbank.mtsbankmobile",
                "com.openbank",
                "ru.sovcomcard.halva.v1",
                "ru.psbank.online",
                "ru.homecredit.mycredit",
                "com.akbars.android.mobilebank",
                "ru.uralsib.umobile.android");

        addSourceEntries(entries, seen, Category.GOVERNMENT, SOURCE_URL, sourceEvidenceKind,
                "ru.rostel",
                "ru.gosuslugi.goskey",
                "ru.gosuslugi.pos",
                "ru.rtlabs.mobile.ebs.gosuslugi.android",
                "ru.gosuslugi.migrant",
                "ru.fns.lkfl",
                "ru.fns.lkip",
                "ru.pfrf.mobile",
                "ru.mvd.gosuslugi.gibdd",
                "ru.fss.lkp",
                "ru.rpn.lichnykabinet",
                "com.mos.polls",
                "ru.mos.app",
                "ru.mos.transport",
                "ru.mos.parking.new",
                "ru.mos.social",
                "ru.mos.guides",
                "ru.mos.edu.diary",
                "ru.nspk.mirpay",
                "ru.nspk.sbp");

        addSourceEntries(entries, seen, Category.SHOPPING, SOURCE_URL, sourceEvidenceKind,
                "com.avito.android",
                "com.wildberries.ru",
                "ru.ozon.app.android",
                "ru.beru.android",
                "com.mvideo",
                "ru.citilink.citimobile",
                "com.dns.shop",
                "ru.lamoda.android",
                "ru.sportmaster.app.android",
                "ru.fix.price",
                "com.vkusvill.shop",
                "ru.perekrestok.app",
                "ru.pyaterochka.app",
                "ru.lenta.android",
                "ru.magnit.app.retailer");

        // Of these five, "ru.beru.android" is already present from the SHOPPING list, so this call
        // adds at most four entries.
        addSourceEntries(entries, seen, Category.DELIVERY, SOURCE_URL, sourceEvidenceKind,
                "ru.foodfox.client",
                "ru.beru.android",
                "com.logistic.sdek",
                "com.samokat.app",
                "ru.delivery.club.android");

        addSourceEntries(entries, seen, Category.MAPS, SOURCE_URL, sourceEvidenceKind,
                "ru.yandex.yandexmaps",
                "ru.yandex.metro",
                "com.yandex.translate");

        addSourceEntries(entries, seen, Category.TRANSPORT, SOURCE_URL, sourceEvidenceKind,
                "ru.yandex.taxi",
                "ru.rzd.passenger",
                "com.aeroflot.app",
                "ru.s7.android",
                "ru.pobeda.app",
                "ru.utair.app",
                "com.mosgorpass.android",
                "ru.mos.metro");

        // "ru.yota.android" is first claimed here as OPERATOR, so its later appearance in the
        // process-rule BANK list is ignored.
        addSourceEntries(entries, seen, Category.OPERATOR, SOURCE_URL, sourceEvidenceKind,
                "ru.mts.mymts",
                "ru.megafon.mlk",
                "ru.beeline.services",
                "ru.tele2.mytele2",
                "ru.rt.mobile.promo",
                "ru.yota.android");

        // Several names here were already seen, for example "ru.ivi.client", "ru.rutube.app" and
        // "ru.hh.android". Only names not yet present become new entries.
        addSourceEntries(entries, seen, Category.MEDIA, SOURCE_URL, sourceEvidenceKind,
                "com.yandex.music",
                "ru.yandex.disk",
                "com.yandex.mail",
                "ru.yandex.weatherplugin",
                "com.yandex.tv.alice",
                "ru.ivi.client",
                "ru.more.play",
                "com.start",
                "ru.kinopoisk.app",
                "ru.premier.app",
                "tv.okko.app",
                "ru.wink.mobile",
                "ru.rutube.app",
                "ru.vgtrk.player",
                "ru.ntv.app",
                "ru.naumen.tam",
                "ru.litres.android",
                "com.dnevnik.app",
                "ru.egisz.gosuslugi",
                "ru.drom.pdd.android.app",
                "ru.hh.android",
                "ru.sravniru");

        // Packages from the pinned proc-ru.yaml process-rule snapshot.
        EvidenceKind processRuleEvidence = EvidenceKind.SOURCE_PROCESS_RULE;
        // Process-rule lists run after all source-catalogue lists. Any package that both sources
        // share keeps SOURCE_CATALOG evidence and its earlier category.
        addSourceEntries(entries, seen, Category.DELIVERY, PROC_RU_SOURCE_URL, processRuleEvidence,
                "com.citymobil",
                "com.taxsee.taxsee",
                "ru.taxovichkof.android",
                "ru.dodopizza.app",
                "ru.instamart",
                "ru.smmd.superdelivery",
                "ru.plazius.cofix");

        addSourceEntries(entries, seen, Category.TRANSPORT, PROC_RU_SOURCE_URL, processRuleEvidence,
                "ru.rolf.rolf",
                "ru.russianhighways.mobile",
                "ru.mosparking.appnew",
                "ru.troika.regional",
                "ru.urentbike.app",
                "ru.usetech.velobike.v2",
                "ru.aviasales",
                "ru.ostrovok.android",
                "ru.mosmetro.metro",
                "ru.rzd.pass");

        addSourceEntries(entries, seen, Category.SHOPPING, PROC_RU_SOURCE_URL, processRuleEvidence,
                "com.edadeal.android",
                "com.icemobile.lenta.prod",
                "com.ru.dixy",
                "com.sberauto.mobile",
                "ru.goods.marketplace",
                "ru.megamarket.marketplace",
                "ru.mvm.eldo",
                "ru.myspar",
                "club.chizhik",
                "ru.tander.magnit",
                "ru.citilink",
                "ru.sima_land.spb.market",
                "ru.vkusvill",
                "ru.detmir.dmbonus",
                "ru.lenta.lentochka",
                "goldapple.ru.goldapple.customers",
                "com.notissimus.allinstruments.android",
                "ru.vseapteki",
                "ru.leonardo.leonardoshop",
                "ru.maxidom.ecomm",
                "ru.kari.android",
                "ru.sunlight.sunlight",
                "ru.chitaigorod.mobile",
                "ru.zolotoy585.customer",
                "com.gloriajeans.mobile",
                "ru.dns.shop.android",
                "ru.x5.omni",
                "ru.reksoft.okey");

        addSourceEntries(entries, seen, Category.MAPS, PROC_RU_SOURCE_URL, processRuleEvidence,
                "ru.dublgis.dgismobile",
                "ru.dublgis.dgismobile4preview",
                "otello.dgis.ru",
                "ru.yandex.yandexnavi",
                "ru.amina.moscow");

        // "ru.nalog.rmr.client" appears twice in this list. The second occurrence fails
        // `seen.add`, so only one entry results.
        addSourceEntries(entries, seen, Category.GOVERNMENT, PROC_RU_SOURCE_URL, processRuleEvidence,
                "com.uip.gosuslugi2",
                "ru.altarix.mos.pgu",
                "ru.fns.billchecker",
                "ru.fns.billchecker.mobile.android",
                "ru.gnivc.lkip",
                "ru.gosuslugi.auto",
                "ru.gosuslugi.culture",
                "ru.gosuslugi.pos.executor",
                "ru.mes.sputnik",
                "ru.mes.dnevnik",
                "ru.nalog.rmr.client",
                "ru.mos.ed",
                "ru.mos.gz",
                "ru.mos.myid",
                "ru.mos.ourcity",
                "ru.mos.um",
                "ru.mos.zaryadye",
                "ru.mosoblgaz",
                "ru.mosreg.easuz.portal",
                "ru.mosreg.ekjp",
                "ru.mosreg.mingos.mdp.app",
                "ru.mosreg.mo112",
                "ru.mosreg.uslugi.mobile.beta",
                "ru.okbmei.gosservice",
                "ru.nalog.rmr.client",
                "ru.gosuslugi.school",
                "ru.sigma.gisgkh",
                "ru.spb.iac.dnevnikspb_new",
                "ru.ues.users_personal_account",
                "ru.gibdd_pay.app",
                "com.octopod.russianpost.client.android",
                "ru.domopult.mosobleirc.android");

        // "ru.yota.android" is skipped here because it was already added under OPERATOR.
        addSourceEntries(entries, seen, Category.BANK, PROC_RU_SOURCE_URL, processRuleEvidence,
                "ru.akbars.mobile",
                "ru.alfastrah.app",
                "ru.bspb",
                "ru.mts.bank",
                "ru.letobank.prometheus",
                "ru.bankuralsib.mb.android",
                "ru.sovcombank.dms",
                "ru.sovcombank.investor",
                "ru.sberbank.investor",
                "ru.sberbank.sberkids",
                "ru.sberbank.sbersign",
                "ru.sbermegamarket.pro",
                "ru.tinkoff.bnpl",
                "ru.tinkoff.invest.course",
                "ru.tinkoff.magent",
                "ru.tinkoff.posterminal",
                "ru.tinkoff.sme",
                "ru.tbank.online",
                "ru.bcs.bcsbank",
                "com.svoi.bank",
                "ru.rshb.dbo",
                "com.moex.finuslugi",
                "su.azure.paymaster",
                "ru.nspk.sbpay",
                "ru.nspk.mir.loyalty",
                "ru.yoo.business",
                "ru.yoo.kassa",
                "ru.yoo.money",
                "ru.yota.android",
                "ru.otpbank.mobile");

        // "ru.megafon.mlk" and "ru.tele2.mytele2" were already added as OPERATOR, and "ru.rostel"
        // as GOVERNMENT. Of these seven, only the other four can be new.
        addSourceEntries(entries, seen, Category.OPERATOR, PROC_RU_SOURCE_URL, processRuleEvidence,
                "ru.megafon.mlk",
                "ru.mts.mtstv",
                "ru.beeline.cloud",
                "ru.beeline.tve.android",
                "ru.ufanet.myufanet",
                "ru.tele2.mytele2",
                "ru.rostel");

        // Names already present are skipped, for example "ru.more.play", "ru.hh.android" and
        // "ru.nspk.mirpay", which stays GOVERNMENT. Names spelled differently from earlier ones,
        // such as "ru.yandex.music" versus "com.yandex.music", are distinct strings and are added.
        addSourceEntries(entries, seen, Category.MEDIA, PROC_RU_SOURCE_URL, processRuleEvidence,
                "com.vk.clips",
                "live.vkplay.app",
                "com.vk.im",
                "com.vk.vkvideo",
                "ru.zen.android",
                "com.yandex.lavka",
                "com.yandex.mobile.drive",
                "com.yandex.mobile.realty",
                "com.yandex.tasks.androidapp",
                "com.zvooq.openplay",
                "pro.sber_zvuk",
                "ru.more.play",
                "ru.rutube.RutubeKids",
                "ru.rutube.studio",
                "ru.rutube.app.tv",
                "gpm.tnt_premier",
                "one.premier.rustoretv",
                "ru.start.androidmobile",
                "tv.lfstrm.smotreshka",
                "com.maxxt.recordradio",
                "ru.plus.bookmate",
                "ru.yandex.practicum.flutter_practicum",
                "ru.yandex.travel",
                "ru.yandex.subtitles",
                "ru.yandex.taximeter",
                "ru.yandex.mobile.gasstations",
                "ru.yandex.yandexmaps",
                "ru.yandex.yandexnavi",
                "ru.yandex_team.calendar_app",
                "ru.yandex.music",
                "ru.yandex.disk",
                "ru.yandex.mail",
                "ru.yandex.translate",
                "ru.yandex.weatherplugin",
                "ru.yandex.metro",
                "ru.yandex.taxi",
                "ru.hh.android",
                "ru.rabota.app2",
                "ru.cian.main",
                "ru.m2.squaremeter",
                "ru.winelab",
                "ru.dahl.messenger",
                "ru.smclinic.app.lk",
                "com.uchi.app",
                "ru.dikidi",
                "com.invitro.app",
                "com.apteka.sklad",
                "com.platfomni.gorzdrav",
                "youdrive.today",
                "ru.rgs.lk",
                "ru.nspk.mirpay");

        // RuStore-identity lists run last, so they only add packages that no earlier list named.
        addRuStoreEntries(entries, seen, Category.DELIVERY,
                "com.deliveryclub");

        addRuStoreEntries(entries, seen, Category.TRANSPORT,
                "ru.mosgorpass",
                "ru.tutu.etrains");

        addRuStoreEntries(entries, seen, Category.GOVERNMENT,
                "ru.crptech.mark",
                "ru.crptech.b2bmark");

        // Insertion order is kept so that the name set built from these keys lists packages in
        // catalogue order.
        LinkedHashMap<String, Entry> byPackage = new LinkedHashMap<>();
        for (Entry entry : entries) {
            // `put` returns the previous value for a key. A non-null result means a package was
            // listed twice, which, given the `seen` filtering above, can only come from the
            // hand-written entries. The thrown exception fails class initialization.
            if (byPackage.put(entry.getPackageName(), entry) != null) {
                throw new IllegalStateException("Duplicate reviewed application package");
            }
        }
        // Unmodifiable views reject writes through the returned objects. The wrapped collections
        // are not exposed anywhere else.
        ENTRIES = Collections.unmodifiableList(entries);
        BY_PACKAGE = Collections.unmodifiableMap(byPackage);
        // Built as a separate set instead of a keySet view, so it holds its own copy of the
        // package names.
        PACKAGE_NAMES = Collections.unmodifiableSet(new LinkedHashSet<>(byPackage.keySet()));
    }

    /**
     * A private constructor means no instances can be made. The catalogue is reached only through
     * its static methods.
     */
    private ReviewedApplicationCatalog() {
    }

    /**
     * Returns the same unmodifiable list on every call. Calling `add` or `remove` on it throws
     * UnsupportedOperationException.
     */
    public static List<Entry> entries() {
        return ENTRIES;
    }

    /**
     * Useful for membership checks without building an Entry lookup.
     */
    public static Set<String> packageNames() {
        return PACKAGE_NAMES;
    }

    /**
     * Returns null for any package not in the catalogue, including a null argument, because the
     * backing LinkedHashMap accepts null lookups and simply finds nothing.
     */
    public static Entry find(String packageName) {
        return BY_PACKAGE.get(packageName);
    }

    /**
     * Appends one entry per previously unseen package, using the package as its label and the
     * evidence kind's own description as the issue text. `seen` and `entries` are shared with the
     * caller and modified in place.
     */
    private static void addSourceEntries(
            List<Entry> entries,
            Set<String> seen,
            Category category,
            String sourceUrl,
            EvidenceKind evidenceKind,
            String... packageNames) {
        for (String packageName : packageNames) {
            // `seen.add` returns false for a name already present, so it both records the name and
            // filters repeats in one step, whether the repeat came from earlier lists or from this
            // same argument list.
            if (seen.add(packageName)) {
                // Each generated entry still goes through the constructor checks. A malformed
                // package name in any list therefore fails class initialization.
                entries.add(new Entry(
                        packageName,
                        packageName,
                        category,
                        sourceUrl,
                        evidenceKind.description,
                        evidenceKind));
            }
        }
    }

    /**
     * Same filtering as `addSourceEntries`, but the evidence link is built per package and the
     * kind is fixed to RUSTORE_IDENTITY. A package listed here as "ru.tutu.etrains" gets the
     * prefix followed by "ru.tutu.etrains" as its link.
     */
    private static void addRuStoreEntries(
            List<Entry> entries,
            Set<String> seen,
            Category category,
            String... packageNames) {
        for (String packageName : packageNames) {
            if (seen.add(packageName)) {
                // The link always starts with the https prefix, so the constructor's link check
                // only fails if the package name itself is invalid.
                entries.add(new Entry(
                        packageName,
                        packageName,
                        category,
                        RUSTORE_SOURCE_URL_PREFIX + packageName,
                        EvidenceKind.RUSTORE_IDENTITY.description,
                        EvidenceKind.RUSTORE_IDENTITY));
            }
        }
    }
}
