/*
 * Holds the server's catalog and the reader's local state in one database. savePublish writes the
 * publish and issue rows, and the issue getters read them back, newest first, through one shared
 * query. savePages and deletePages keep page and idx rows tied to an edition by its dbId.
 * Favorites stand apart, keyed by cd, ed and pageId. Each method gets its database from the helper
 * itself, and writes that touch several rows run in one transaction.
 */
package com.maven.mavenflip.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Publish;

import java.util.ArrayList;
import java.util.List;

/**
 * The local store on SQLite: publications, their editions, the pages and index entries of
 * downloaded editions, and favorites. A favorite with pageId -1 is the edition's own; any other
 * pageId marks one page.
 */
public class DataSource extends SQLiteOpenHelper {

    /**
     * The order here is the cursor's column order. queryIssues reads index 0 as dbId through index
     * 11 as especial, so a column added or moved here must be matched there.
     */
    private static final String ISSUE_COLUMNS = "dbId, ed, cd, idPublish, data, titulo, capaedicao, linkshare, numero, "
            + "downloadStatus, acesso, especial";

    /**
     * The file is mavenflip.db at schema version 1. SQLiteOpenHelper calls onCreate only when that
     * file does not exist yet, so changes to onCreate reach only new installs.
     */
    public DataSource(Context context) {
        super(context, "mavenflip.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE publish (id INTEGER PRIMARY KEY, cd TEXT UNIQUE, titulo TEXT, sobre TEXT)");
        // ed is UNIQUE, and savePublish uses it to find an edition already stored. dbId is the key
        // that the page and idx rows, downloads and file removal use.
        db.execSQL("CREATE TABLE issue (dbId INTEGER PRIMARY KEY AUTOINCREMENT, ed TEXT UNIQUE, cd TEXT, "
                + "idPublish INTEGER, data INTEGER, titulo TEXT, capaedicao TEXT, linkshare TEXT, numero TEXT, "
                + "downloadStatus INTEGER DEFAULT 0, acesso TEXT, especial TEXT)");
        // page and idx rows have no key of their own. They belong to an edition by dbId and keep
        // their order in position, so savePages clears them before writing, or rows would double.
        db.execSQL("CREATE TABLE page (dbId INTEGER, position INTEGER, pageId INTEGER, image TEXT)");
        db.execSQL("CREATE TABLE idx (dbId INTEGER, position INTEGER, numberPage INTEGER, title TEXT)");
        // The (cd, ed, pageId) key lets an edition hold its own favorite (pageId -1) and one
        // favorite per page at the same time.
        db.execSQL("CREATE TABLE favorite (cd TEXT, ed TEXT, pageId INTEGER, capa TEXT, data INTEGER, titulo TEXT, "
                + "PRIMARY KEY (cd, ed, pageId))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores a publication and its editions; an edition already stored keeps its downloadStatus. */
    public void savePublish(Publish publish, List<Issue> issues) {
        // If any statement throws, endTransaction runs without setTransactionSuccessful, and
        // nothing this call wrote is kept.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues p = new ContentValues();
            p.put("id", publish.getId());
            p.put("cd", publish.getCd());
            p.put("titulo", publish.getTitulo());
            p.put("sobre", publish.getSobre());
            // REPLACE removes any row that clashes on id or on cd and inserts this one. A
            // publication sent again therefore overwrites its title and its about text.
            db.insertWithOnConflict("publish", null, p, SQLiteDatabase.CONFLICT_REPLACE);
            for (Issue issue : issues) {
                ContentValues v = new ContentValues();
                v.put("ed", issue.getEd());
                v.put("cd", publish.getCd());
                v.put("idPublish", publish.getId());
                v.put("data", issue.getData());
                v.put("titulo", issue.getTitulo());
                v.put("capaedicao", issue.getCapaedicao());
                v.put("linkshare", issue.getLinkshare());
                v.put("numero", issue.getNumero());
                v.put("acesso", issue.getAcesso());
                v.put("especial", issue.getEspecial());
                // The values leave out dbId and downloadStatus, so a stored edition keeps both.
                // For example, an edition downloaded to 100 that returns with a new title is
                // updated and stays at 100. An edition that is new inserts with the default 0 and
                // a fresh dbId.
                if (db.update("issue", v, "ed = ?", new String[]{issue.getEd()}) == 0) db.insert("issue", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<Publish> getAllPublish() {
        List<Publish> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, cd, titulo, sobre FROM publish ORDER BY id", null)) {
            while (c.moveToNext()) list.add(new Publish(c.getInt(0), c.getString(1), c.getString(2), c.getString(3)));
        }
        return list;
    }

    /**
     * This scans every publication rather than querying by id. A null id, or an id with no row,
     * gives null.
     */
    public Publish getPublish(Integer idPublish) {
        for (Publish publish : getAllPublish()) {
            if (idPublish != null && publish.getId() == idPublish) return publish;
        }
        return null;
    }

    private ArrayList<Issue> queryIssues(String where, String... args) {
        ArrayList<Issue> list = new ArrayList<>();
        // where is pasted into the SQL as it is, so callers pass fixed text with ? placeholders
        // and put the values in args. An empty where reads every row.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + ISSUE_COLUMNS + " FROM issue " + where
                + " ORDER BY data DESC", args)) {
            while (c.moveToNext()) {
                Issue issue = new Issue();
                issue.setDbId(c.getInt(0));
                issue.setEd(c.getString(1));
                issue.setCd(c.getString(2));
                issue.setIdPublish(c.getInt(3));
                issue.setData(c.getLong(4));
                issue.setTitulo(c.getString(5));
                issue.setCapaedicao(c.getString(6));
                issue.setLinkshare(c.getString(7));
                issue.setNumero(c.getString(8));
                issue.setDownloadStatus(c.getInt(9));
                issue.setAcesso(c.getString(10));
                issue.setEspecial(c.getString(11));
                list.add(issue);
            }
        }
        return list;
    }

    /** Every edition, newest first. */
    public List<Issue> getAllIssue() {
        return queryIssues("");
    }

    /** The editions of one publication, newest first, in a list the caller may change. */
    public ArrayList<Issue> getAllIssue(String cd) {
        return queryIssues("WHERE cd = ?", cd);
    }

    /** The edition, or null when it is not stored. */
    public Issue getIssueByEd(String ed) {
        ArrayList<Issue> list = queryIssues("WHERE ed = ?", ed);
        return list.isEmpty() ? null : list.get(0);
    }

    public Issue getIssue(int dbId) {
        // A dbId with no row makes get(0) throw IndexOutOfBoundsException, unlike getIssueByEd,
        // which returns null.
        return queryIssues("WHERE dbId = ?", String.valueOf(dbId)).get(0);
    }

    /**
     * DownloaderController writes percentages up to 100 here as pages arrive, and deleteIssue
     * writes 0.
     */
    public void setDownloadStatus(int dbId, int status) {
        ContentValues v = new ContentValues();
        v.put("downloadStatus", status);
        getWritableDatabase().update("issue", v, "dbId = ?", new String[]{String.valueOf(dbId)});
    }

    /** Stores the pages and index entries of a downloaded edition, in place of any stored before. */
    public void savePages(int dbId, List<Page> pages, List<Index> indexes) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The helper hands back the same database, so this delete joins the transaction. If an
            // insert below fails, the old rows come back.
            deletePages(dbId);
            for (int i = 0; i < pages.size(); i++) {
                ContentValues v = new ContentValues();
                v.put("dbId", dbId);
                // position is the list index; getAllPage and getAllIndex sort by it to return the
                // order that was passed in.
                v.put("position", i);
                v.put("pageId", pages.get(i).getPageId());
                v.put("image", pages.get(i).getImage());
                db.insert("page", null, v);
            }
            for (int i = 0; i < indexes.size(); i++) {
                ContentValues v = new ContentValues();
                v.put("dbId", dbId);
                v.put("position", i);
                v.put("numberPage", indexes.get(i).getNumberPage());
                v.put("title", indexes.get(i).getTitle());
                db.insert("idx", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deletePages(int dbId) {
        String[] args = {String.valueOf(dbId)};
        getWritableDatabase().delete("page", "dbId = ?", args);
        getWritableDatabase().delete("idx", "dbId = ?", args);
    }

    /** The stored pages, with their local files (the thumbnails' when thumb is true). */
    public ArrayList<Page> getAllPage(int dbId, Boolean thumb) {
        ArrayList<Page> list = new ArrayList<>();
        // thumb appends THUMB to the stored path, which is the name DownloaderController gives
        // each thumbnail: a stored .../cd/ed/12 comes back as .../cd/ed/12THUMB. A null thumb
        // throws when it is unboxed.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT pageId, image FROM page WHERE dbId = ? ORDER BY position",
                new String[]{String.valueOf(dbId)})) {
            while (c.moveToNext()) list.add(new Page(c.getInt(0), c.getString(1) + (thumb ? "THUMB" : "")));
        }
        return list;
    }

    public ArrayList<Index> getAllIndex(int dbId) {
        ArrayList<Index> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT numberPage, title FROM idx WHERE dbId = ? ORDER BY position",
                new String[]{String.valueOf(dbId)})) {
            while (c.moveToNext()) list.add(new Index(c.getInt(0), c.getString(1)));
        }
        return list;
    }

    public boolean isFavorite(String cd, String ed) {
        // pageId -1 is the edition's own favorite, so this asks about the whole edition and not
        // about any of its pages.
        return isFavorite(cd, ed, -1);
    }

    public boolean isFavorite(String cd, String ed, int pageId) {
        // pageId is bound as text, and the INTEGER column's affinity makes SQLite compare it as a
        // number, so "-1" matches the stored -1.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM favorite WHERE cd = ? AND ed = ? AND pageId = ?",
                new String[]{cd, ed, String.valueOf(pageId)})) {
            return c.moveToFirst();
        }
    }

    public void insertFavorite(String cd, String ed, int pageId, String capa, long data, String titulo) {
        ContentValues v = new ContentValues();
        v.put("cd", cd);
        v.put("ed", ed);
        v.put("pageId", pageId);
        v.put("capa", capa);
        v.put("data", data);
        v.put("titulo", titulo);
        // REPLACE on the key means that marking the same favorite twice leaves one row, holding
        // the newer cover, date and title.
        getWritableDatabase().insertWithOnConflict("favorite", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteFavorite(String cd, String ed) {
        // This removes only the edition's own favorite; its page favorites stay.
        deleteFavorite(cd, ed, -1);
    }

    public void deleteFavorite(String cd, String ed, int pageId) {
        getWritableDatabase().delete("favorite", "cd = ? AND ed = ? AND pageId = ?",
                new String[]{cd, ed, String.valueOf(pageId)});
    }

    /** The favorites as editions (cd, ed, cover, date, title), newest first; only the editions' own when onlyEditions. */
    public List<Issue> getFavorites(Boolean onlyEditions) {
        List<Issue> list = new ArrayList<>();
        // Without onlyEditions, page favorites come too, each as its own Issue with the same cd
        // and ed, so one edition can appear several times. A null onlyEditions throws when it is
        // unboxed.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT cd, ed, capa, data, titulo FROM favorite"
                + (onlyEditions ? " WHERE pageId = -1" : "") + " ORDER BY data DESC", null)) {
            while (c.moveToNext()) {
                // Only the five stored columns are set; dbId stays 0 and downloadStatus stays at
                // its default.
                Issue issue = new Issue();
                issue.setCd(c.getString(0));
                issue.setEd(c.getString(1));
                issue.setCapaedicao(c.getString(2));
                issue.setData(c.getLong(3));
                issue.setTitulo(c.getString(4));
                list.add(issue);
            }
        }
        return list;
    }
}
