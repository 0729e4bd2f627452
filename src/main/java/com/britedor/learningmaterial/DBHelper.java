/*
 * Keeps learning material in a local SQLite database through one shared helper: books own units,
 * units own vocabulary and reading rows, vocabulary rows own example sentences, a dictionary table
 * owns its own sentences, and two task tables list audio files to download. Writes cascade
 * downward: a book insert leads to its units, then each unit's vocabulary, sentences and readings.
 * Each level runs in its own transaction, and the new row ID is handed down as the parent link.
 * Reads follow the same links, and the simple variants stop before loading children. Deletes
 * remove a unit's children before the unit, and the units before the book.
 */
package com.britedor.learningmaterial;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.britedor.learningmaterial.model.BookModel;
import com.britedor.learningmaterial.model.DictionarySearchResultModel;
import com.britedor.learningmaterial.model.ReadingModel;
import com.britedor.learningmaterial.model.TaskModel;
import com.britedor.learningmaterial.model.UnitModel;
import com.britedor.learningmaterial.model.VocabModel;
import com.britedor.learningmaterial.model.VoiceModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

/**
 * Extends SQLiteOpenHelper, so Android opens or creates the database file on first use and calls
 * onCreate for a new file or onUpgrade when the stored schema version is below DATABASE_VERSION.
 * Each query method opens its own cursor and closes it before returning on its normal path.
 * Callers get plain model objects, never cursors, so no database state leaks out of this class.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * The single shared instance, created lazily by getInstance. Every caller therefore works
     * through the same helper and the same open database object, which is what lets the
     * synchronized methods below serialise against each other.
     */
    private static DBHelper mDBHelper = null;

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 4;
    /**
     * File name of the database in the app's private database directory. Changing it starts a
     * fresh empty database rather than migrating the old file.
     */
    private static final String DATABASE_NAME = "GoGoGoDataStore.db";

    /**
     * Private so that getInstance is the only way to obtain a helper. Passing null as the cursor
     * factory gives the default cursor type.
     */
    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the file does not exist yet and builds all nine tables at the latest layout
     * in one pass. A new install therefore never goes through onUpgrade, and any column added in
     * onUpgrade must also appear in the matching CREATE_TABLE so both paths end with the same
     * schema.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 書本
        db.execSQL(BookEntry.CREATE_TABLE());
        // 單元
        db.execSQL(UnitEntry.CREATE_TABLE());
        // 單字
        db.execSQL(VocabEntry.CREATE_TABLE());
        // 句子
        db.execSQL(SentenceEntry.CREATE_TABLE());
        // 讀力測驗
        db.execSQL(ReadingEntry.CREATE_TABLE());
        // 辭典
        db.execSQL(DictionaryEntry.CREATE_TABLE());
        // 辭典例句
        db.execSQL(DictionarySentenceEntry.CREATE_TABLE());
        // 辭典下載任務
        db.execSQL(DictionaryTaskEntry.CREATE_TABLE());
        // 書本語音下載任務
        db.execSQL(BookTaskEntry.CREATE_TABLE());
    }

    /**
     * Adds nothing to the default per-connection configuration, so SQLite's defaults apply each
     * time the database opens.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
    }

    /**
     * Synchronized so two threads calling at the same time cannot each build a helper. It keeps
     * the application context rather than the caller's context, so the long-lived singleton does
     * not hold a shorter-lived context such as an activity.
     */
    public static synchronized DBHelper getInstance(Context context) {
        if (mDBHelper == null)
            mDBHelper = new DBHelper(context.getApplicationContext());

        return mDBHelper;
    }

    /**
     * Applies schema steps cumulatively by old version. For example, a database at version 1 runs
     * the v2, v3 and v4 blocks in that order, while one at version 3 runs only the v4 block. All
     * steps share one transaction, so a partly applied upgrade is not committed.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Returns before opening a transaction when the version is not actually rising. Nothing is
        // then changed.
        if (newVersion <= oldVersion) return;

        // Set by any block that runs. With DATABASE_VERSION at 4, any real upgrade starts below 4,
        // so at least one block runs and marks the transaction for commit.
        boolean alterSuccess = false;
        db.beginTransaction();

        // The v2 step adds two reading columns and a dictionary level column, then creates both
        // download-task tables. Those tables did not exist before v2, but onCreate already makes
        // them for new installs.
        if (oldVersion < 2) {
            alterSuccess = true;
            Timber.d("資料庫Migration to v2");
            // Reading增加慢速語音欄位
            String alterTable = "ALTER TABLE " + ReadingEntry.TABLE_NAME +
                    " ADD COLUMN " + ReadingEntry.COLUMN_VOICE_SLOW_EN +
                    " " + SQLDataType.TEXT;
            db.execSQL(alterTable);
            // Reading增加語音下載來源網址
            alterTable = "ALTER TABLE " + ReadingEntry.TABLE_NAME +
                    " ADD COLUMN " + ReadingEntry.COLUMN_VOICE_SLOW_EN_URL +
                    " " + SQLDataType.TEXT;
            db.execSQL(alterTable);
            // Dictionary增加單字程度顯示欄位
            alterTable = "ALTER TABLE " + DictionaryEntry.TABLE_NAME +
                    " ADD COLUMN " + DictionaryEntry.COLUMN_DIC_LEVEL +
                    " " + SQLDataType.TEXT;
            db.execSQL(alterTable);
            // 字典語音下載任務表格
            db.execSQL(DictionaryTaskEntry.CREATE_TABLE());
            // 書本語音下載任務表格
            db.execSQL(BookTaskEntry.CREATE_TABLE());
        }

        // The v3 step adds the content version column to the book table. Rows already present get
        // NULL there, which getDictionaryVocabVersion-style readers and getString simply return as
        // null.
        if (oldVersion < 3) {
            alterSuccess = true;
            Timber.d("資料庫Migration to v3");
            // Book增加內容版本資訊
            String alterTable = "ALTER TABLE " + BookEntry.TABLE_NAME +
                    " ADD COLUMN " + BookEntry.COLUMN_CONTENT_VERSION +
                    " " + SQLDataType.TEXT;
            db.execSQL(alterTable);
        }

        // The v4 step adds the user type column. It is added without NOT NULL, unlike the column
        // in BookEntry.CREATE_TABLE, so books stored before v4 hold NULL in it.
        if (oldVersion < 4) {
            alterSuccess = true;
            // Book增加使用者類型資訊
            String alterTable = "ALTER TABLE " + BookEntry.TABLE_NAME +
                    " ADD COLUMN " + BookEntry.COLUMN_USER_TYPE +
                    " " + SQLDataType.INTEGER;
            db.execSQL(alterTable);
        }

        // Marks the ALTERs for commit only when some block ran. Unmarked work is rolled back by
        // endTransaction.
        if (alterSuccess) {
            db.setTransactionSuccessful();
        }

        // Commits the marked work or rolls it back. If an execSQL above throws, control leaves the
        // method before this call.
        db.endTransaction();

    }

    /**
     * Synchronized so two callers cannot both pass the existence check for the same book ID and
     * insert it twice. The book row is committed in its own transaction before units are added, so
     * a later unit failure leaves the book row in place with fewer units.
     */
    synchronized void addBook(BookModel book) {
        // Returns silently when the ID is already stored. book_id is the primary key and is taken
        // from the model rather than generated, so a second insert would fail.
        if (isBookExist(book.getBookID())) return;

        boolean success = true;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // One timestamp fills both the create and update columns, so a freshly added book
            // reports identical times.
            long date = System.currentTimeMillis();
            ContentValues Book = new ContentValues();
            Book.put(BookEntry.COLUMN_ID, book.getBookID());
            Book.put(BookEntry.COLUMN_NAME, book.getBookName());
            Book.put(BookEntry.COLUMN_TYPE, book.getBookType());
            Book.put(BookEntry.COLUMN_VERSION, book.getBookVersion());
            Book.put(BookEntry.COLUMN_COVER_NAME, book.getBookCoverImgName());
            Book.put(BookEntry.COLUMN_COVER_URL, book.getBookCoverImgURL());
            Book.put(BookEntry.COLUMN_CREATE_TIME, date);
            Book.put(BookEntry.COLUMN_UPDATE_TIME, date);
            Book.put(BookEntry.COLUMN_CONTENT_VERSION, book.getContentVersion());
            Book.put(BookEntry.COLUMN_USER_TYPE, book.getUserType());
            // insertOrThrow turns a constraint failure, such as a null name in a NOT NULL column,
            // into an exception. The catch below can then log it and skip the units.
            long result = db.insertOrThrow(BookEntry.TABLE_NAME, null, Book);
            Timber.d("新增書本: %d", result);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            success = false;
            Timber.e("Error when add book info to database: " + e.getMessage());
        } finally {
            db.endTransaction();
        }

        // Units are written only when the book row committed. Every unit then carries this book
        // ID, which getSimpleUnit and deleteBook later match on.
        if (success) {
            addUnit(book.getBookID(), book.getUnits(), book.getVocabKKFontName());
        }
    }

    /**
     * Each unit gets its own transaction, so one bad unit is logged and skipped while the rest of
     * the list is still stored. A unit's vocabulary and readings are written only after the unit
     * row committed, using its generated ID as their parent key.
     */
    public void addUnit(int bookID, List<UnitModel> unitList, String vocabKKFontName) {
        SQLiteDatabase db = getWritableDatabase();
        for (UnitModel unit: unitList) {
            boolean success = true;
            // unitID is reset to 0 for each unit so a failed insert never hands an older unit's ID
            // to the children.
            db.beginTransaction();
            long unitID = 0;
            try {
                ContentValues _unit = new ContentValues();
                _unit.put(UnitEntry.COLUMN_BOOK_ID, bookID);
                _unit.put(UnitEntry.COLUMN_INDEX, unit.getUnitIndex());
                _unit.put(UnitEntry.COLUMN_NAME, unit.getUnitName());
                _unit.put(UnitEntry.COLUMN_COVER_NAME, unit.getUnitCoverName());
                _unit.put(UnitEntry.COLUMN_COVER_URL, unit.getUnitCoverURL());
                // insert回傳資料的 rowID
                unitID = db.insertOrThrow(UnitEntry.TABLE_NAME, null, _unit);
                Singleton.Logcat.e("addUnit: " + unitID);

                db.setTransactionSuccessful();
            } catch (Exception e) {
                success = false;
                Singleton.Logcat.e("add unit error: " + e.getMessage());
            } finally {
                db.endTransaction();
            }

            // For a committed unit, vocabulary goes in before readings, but the two do not depend
            // on each other; both link only to unitID.
            if (success) {
                addVocab(unitID, unit.getVocabs(), vocabKKFontName);
                addReading(unitID, unit.getReadings());
            }
        }
    }

    /**
     * Stores each word in its own transaction, tagging every row with the same KK font name passed
     * down from the book. A failed word is logged and the loop moves on to the next word.
     */
    public void addVocab(long unitID, List<VocabModel> vocabList, String vocabKKFontName) {
        SQLiteDatabase db = getWritableDatabase();
        for (VocabModel vocab: vocabList) {
            db.beginTransaction();
            // Stays 0 when the insert throws. The check below then skips the sentences, so no
            // sentence row is left without a parent word.
            long vocabID = 0;
            try {
                ContentValues _vocab = new ContentValues();
                _vocab.put(VocabEntry.COLUMN_UNIT_ID, unitID);
                _vocab.put(VocabEntry.COLUMN_EN, vocab.getEnglishVocab());
                _vocab.put(VocabEntry.COLUMN_INDEX, vocab.getVocabIndex());
                _vocab.put(VocabEntry.COLUMN_KK, vocab.getVocabKK());
                _vocab.put(VocabEntry.COLUMN_TW, vocab.getChineseVocab());
                _vocab.put(VocabEntry.COLUMN_TYPE, vocab.getPartOfSpeech());
                _vocab.put(VocabEntry.COLUMN_VOICE_EN, vocab.getEnglishVocabMP3().getName());
                _vocab.put(VocabEntry.COLUMN_VOICE_EN_URL, vocab.getEnglishVocabMP3().getURL());
                _vocab.put(VocabEntry.COLUMN_VOICE_TW, vocab.getChineseVocabMP3().getName());
                _vocab.put(VocabEntry.COLUMN_VOICE_TW_URL, vocab.getChineseVocabMP3().getURL());
                // The favorite flag is written as whatever integer the model supplies; getVocab
                // later reads any non-zero value as true.
                _vocab.put(VocabEntry.COLUMN_FAVORITE, vocab.getIsFavoriteVocabInBinary());
                _vocab.put(VocabEntry.COLUMN_KK_FONT, vocabKKFontName);
                vocabID = db.insertOrThrow(VocabEntry.TABLE_NAME, null, _vocab);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Singleton.Logcat.e("add vocab error: " + e.getMessage());
            } finally {
                db.endTransaction();
            }
            // SQLite rowids from an autoincrement key start at 1, so a positive value means the
            // word row exists.
            if (vocabID > 0) {
                addSentence(vocabID, unitID, vocab);
            }
        }
    }

    /**
     * Writes all example sentences for one word in one transaction, so a failure part way through
     * rolls back every sentence of that word and keeps none. Each row carries both the word ID and
     * the unit ID, which lets deleteUnit remove sentences by unit without looking up words.
     */
    private void addSentence(long vocabID, long unitID, VocabModel vocab) {
        SQLiteDatabase db = getWritableDatabase();

        try {
            // beginTransaction sits inside the try, so the finally still ends it if an exception
            // occurs after it has begun.
            db.beginTransaction();

            ContentValues sentence = new ContentValues();

            List<String> englishSentence = vocab.getEnglishSentence();
            List<String> chineseSentence = vocab.getChineseSentence();
            // Chooses the single-row form when there is exactly one sentence audio but the English
            // list does not hold exactly one entry. For example, two English sentences with one
            // MP3 give one row holding the raw, unsplit English and Chinese text and that one
            // audio. getSentence later reads this back as a single sentence.
            if (vocab.getSentenceMP3().size() == 1 && englishSentence.size() != 1) {
                sentence.put(SentenceEntry.COLUMN_UNIT_ID, unitID);
                sentence.put(SentenceEntry.COLUMN_VOCAB_ID, vocabID);
                sentence.put(SentenceEntry.COLUMN_SENTENCE_EN, vocab.getEnglishSentenceRAW());
                sentence.put(SentenceEntry.COLUMN_SENTENCE_TW, vocab.getChineseSentenceRAW());
                sentence.put(SentenceEntry.COLUMN_VOICE_SENTENCE_EN, vocab.getSentenceMP3().get(0).getName());
                sentence.put(SentenceEntry.COLUMN_VOICE_SENTENCE_EN_URL, vocab.getSentenceMP3().get(0).getURL());
                sentence.put(SentenceEntry.COLUMN_SENTENCE_PIC, vocab.getSentenceImgName());
                sentence.put(SentenceEntry.COLUMN_SENTENCE_PIC_URL, vocab.getSentenceImgURL());
                db.insertOrThrow(SentenceEntry.TABLE_NAME, null, sentence);
            } else {
                // Otherwise one row is written per English sentence. For example, three English
                // sentences, two Chinese sentences and two MP3s give rows 0 and 1 fully filled,
                // and row 2 with Chinese set to "" and no audio columns.
                for (int i = 0; i < englishSentence.size(); i++) {
                    // A sentence without its own audio keeps none from the row before.
                    sentence.clear();
                    sentence.put(SentenceEntry.COLUMN_UNIT_ID, unitID);
                    sentence.put(SentenceEntry.COLUMN_VOCAB_ID, vocabID);
                    sentence.put(SentenceEntry.COLUMN_SENTENCE_EN, englishSentence.get(i));
                    // Chinese entries are paired by position. Missing ones become an empty string
                    // instead of NULL, so readers get "" rather than null.
                    if (i < chineseSentence.size()) {
                        sentence.put(SentenceEntry.COLUMN_SENTENCE_TW, chineseSentence.get(i));
                    } else {
                        sentence.put(SentenceEntry.COLUMN_SENTENCE_TW, "");
                    }

                    // Audio is paired by position too. Because of the clear above, a sentence
                    // beyond the end of the MP3 list leaves both audio columns NULL.
                    if (i < vocab.getSentenceMP3().size()) {
                        sentence.put(SentenceEntry.COLUMN_VOICE_SENTENCE_EN, vocab.getSentenceMP3().get(i).getName());
                        sentence.put(SentenceEntry.COLUMN_VOICE_SENTENCE_EN_URL, vocab.getSentenceMP3().get(i).getURL());
                    }

                    // The same picture name and URL go on every sentence row of the word.
                    // getSentence keeps whichever row it reads last, which is therefore the same
                    // picture.
                    sentence.put(SentenceEntry.COLUMN_SENTENCE_PIC, vocab.getSentenceImgName());
                    sentence.put(SentenceEntry.COLUMN_SENTENCE_PIC_URL, vocab.getSentenceImgURL());
                    db.insertOrThrow(SentenceEntry.TABLE_NAME, null, sentence);
                }
            }
            // Reached only when every insert succeeded. An empty English list in the per-sentence
            // branch commits an empty transaction and stores no sentences.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Singleton.Logcat.e("add sentence error: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores each reading passage of a unit in its own transaction. A failure is logged and the
     * loop continues, so readings after a bad one are still stored. The index is computed with
     * indexOf, which compares with equals, so two equal models in the list both receive the first
     * one's position.
     */
    public void addReading(long UnitID, List<ReadingModel> reading) {
        SQLiteDatabase db = getWritableDatabase();

        for (ReadingModel data: reading) {
            db.beginTransaction();
            try {
                // Each reading row is stored with its 1-based place in the list. In the voice
                // loops each put overwrites the previous one, so only the last voice's name is kept
                // and no voice URL is written. A failed insert is logged and the loop moves on.
                ContentValues table = new ContentValues();
                table.put(ReadingEntry.COLUMN_UNIT_ID, UnitID);
                table.put(ReadingEntry.COLUMN_INDEX, reading.indexOf(data) + 1);
                table.put(ReadingEntry.COLUMN_EN, data.getEnglishSentence());
                table.put(ReadingEntry.COLUMN_TW, data.getChineseSentence());
                for (VoiceModel voice: data.getSentenceMP3()) {
                    table.put(ReadingEntry.COLUMN_VOICE_EN, voice.getName());
                }
                for (VoiceModel voice: data.getSentenceSlowMP3()) {
                    table.put(ReadingEntry.COLUMN_VOICE_SLOW_EN, voice.getName());
                }
                long id = db.insertOrThrow(ReadingEntry.TABLE_NAME, null, table);
                Singleton.Logcat.e("addReading: " + id);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Singleton.Logcat.e("add reading error: " + e.getMessage());
            }
            finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Counts rows with the given primary key; since book_id is the primary key the count is 0 or
     * 1. Used by addBook to skip books that are already stored.
     */
    private boolean isBookExist(int bookID) {
        String selection = BookEntry.COLUMN_ID + "=?";
        String[] selectionArgs = { String.valueOf(bookID) };
        String[] columns = { BookEntry.COLUMN_ID };

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(BookEntry.TABLE_NAME, columns, selection, selectionArgs, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count != 0;
    }

    /**
     * Resolves a word to its book in two lookups, word to unit and then unit to book. For example,
     * word 57 in unit 4 of book 12 returns 12. It returns -1 when the word is missing, or when its
     * unit row is gone.
     */
    public int getBookIDbyVocabID(int vocabID) {
        int bookID = -1;
        int unitID = -1;
        SQLiteDatabase db = getReadableDatabase();

        String selection = VocabEntry.COLUMN_ID + "=?";
        String[] selectionArgs = { String.valueOf(vocabID) };
        String[] columns = { VocabEntry.COLUMN_UNIT_ID };
        Cursor cursor = db.query(VocabEntry.TABLE_NAME, columns, selection, selectionArgs, null, null, null);

        // vocab_id is the primary key, so moveToFirst finds at most one row. A missing word leaves
        // unitID at -1.
        if (cursor.moveToFirst()) {
            unitID = cursor.getInt(cursor.getColumnIndex(VocabEntry.COLUMN_UNIT_ID));
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }

        // The second query runs only for a found unit. Otherwise bookID stays -1 and is returned
        // unchanged.
        if (unitID != -1) {
            selection = UnitEntry.COLUMN_ID + "=?";
            selectionArgs = new String[] { String.valueOf(unitID) };
            columns = new String[] { UnitEntry.COLUMN_BOOK_ID };
            cursor = db.query(UnitEntry.TABLE_NAME, columns, selection, selectionArgs, null, null, null);

            if (cursor.moveToFirst()) {
                bookID = cursor.getInt(cursor.getColumnIndex(UnitEntry.COLUMN_BOOK_ID));
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return bookID;
    }

    /**
     * Builds a minimal book for display with its ID, its name and a single unit holding only name
     * and database ID. It loads no vocabulary, readings or cover data. When the unit is unknown,
     * or its book row is gone, the returned model is a freshly constructed BookModel with none of
     * these setters applied.
     */
    public BookModel getSimpleBookByUnitID(int unitID) {
        SQLiteDatabase db = getReadableDatabase();
        BookModel book = new BookModel();
        List<UnitModel> units = new ArrayList<>();

        String selection = UnitEntry.COLUMN_ID + "=?";
        String[] selectionArgs = { String.valueOf(unitID) };
        Cursor cursor = db.query(UnitEntry.TABLE_NAME, null, selection, selectionArgs, null, null, null);

        int bookID = -1;
        // A found unit yields its parent book ID and a one-item unit list. That list is attached
        // to the book only if the book row exists.
        if (cursor.moveToFirst()) {
            bookID = cursor.getInt(cursor.getColumnIndex(UnitEntry.COLUMN_BOOK_ID));
            String name = cursor.getString(cursor.getColumnIndex(UnitEntry.COLUMN_NAME));

            UnitModel unit = new UnitModel();
            unit.setUnitName(name);
            unit.setDatabaseID(unitID);
            units.add(unit);
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }

        // Skips the book query when the unit was not found. bookID then stays -1 and the book
        // remains unset.
        if (bookID != -1) {
            selection = BookEntry.COLUMN_ID + "=?";
            selectionArgs = new String[] { String.valueOf(bookID) };
            String[] columns = new String[] { BookEntry.COLUMN_ID, BookEntry.COLUMN_NAME };
            cursor = db.query(BookEntry.TABLE_NAME, columns, selection, selectionArgs, null, null, null);

            // Only this branch sets the ID, name and units on the book, so callers must not assume
            // units were set when the book row is missing.
            if (cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndex(BookEntry.COLUMN_NAME));
                book.setBookID(bookID);
                book.setBookName(name);
                book.setUnits(units);
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return book;
    }

    /**
     * Single lookup of a word's parent unit. It returns -1 when no row has that vocab_id.
     */
    public int getUnitIDbyVocabID(int vocabID) {
        int unitID = -1;
        SQLiteDatabase db = getReadableDatabase();

        String selection = VocabEntry.COLUMN_ID + "=?";
        String[] selectionArgs = { String.valueOf(vocabID) };
        String[] columns = { VocabEntry.COLUMN_UNIT_ID };
        Cursor cursor = db.query(VocabEntry.TABLE_NAME, columns, selection, selectionArgs, null, null, null);

        if (cursor.moveToFirst()) {
            unitID = cursor.getInt(cursor.getColumnIndex(VocabEntry.COLUMN_UNIT_ID));
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return unitID;
    }

    /**
     * Returns every stored book with its header fields but without units. No ORDER BY is given, so
     * the list follows whatever order SQLite returns the rows in.
     */
    public List<BookModel> getAllSimpleBook() {
        List<BookModel> bookList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(BookEntry.TABLE_NAME, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                int bookID = cursor.getInt(cursor.getColumnIndex(BookEntry.COLUMN_ID));
                String name = cursor.getString(cursor.getColumnIndex(BookEntry.COLUMN_NAME));
                String coverName = cursor.getString(cursor.getColumnIndex(BookEntry.COLUMN_COVER_NAME));
                int type = cursor.getInt(cursor.getColumnIndex(BookEntry.COLUMN_TYPE));
                String version = cursor.getString(cursor.getColumnIndex(BookEntry.COLUMN_VERSION));
                String contentVersion = cursor.getString(cursor.getColumnIndex(BookEntry.COLUMN_CONTENT_VERSION));
                // user_type may be NULL on rows stored before the v4 upgrade; the value read here
                // is then whatever getInt returns for NULL.
                int userType = cursor.getInt(cursor.getColumnIndex(BookEntry.COLUMN_USER_TYPE));

                BookModel book = new BookModel();
                book.setBookID(bookID);
                book.setBookName(name);
                book.setBookCoverImgName(coverName);
                book.setBookType(type);
                book.setBookVersion(version);
                // Every stored book is returned unlocked here. The same holds in getSimpleBook and
                // getBook, regardless of any stored value.
                book.setBookLock(false);
                book.setContentVersion(contentVersion);
                book.setUserType(userType);

                bookList.add(book);
                cursor.moveToNext();
            }
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return bookList;
    }

    /**
     * Same header fields as getAllSimpleBook but filtered to one ID, and each book gets its unit
     * list without vocabulary or readings. The ID is bound as a string argument; SQLite's type
     * affinity compares it with the integer key, so "12" matches book 12. The list holds at most
     * one book.
     */
    public List<BookModel> getSimpleBook(String bookID) {
        List<BookModel> bookList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        String selection = BookEntry.COLUMN_ID + "=?";
        String[] selectionArgs = { bookID };

        Cursor cursor = db.query(BookEntry.TABLE_NAME, null, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                int id = cursor.getInt(cursor.getColumnIndex(BookEntry.COLUMN_ID));
                String name = cursor.getString(cursor.getColumnIndex(BookEntry.COLUMN_NAME));
                String coverName = cursor.getString(cursor.getColumnIndex(BookEntry.COLUMN_COVER_NAME));
                int type = cursor.getInt(cursor.getColumnIndex(BookEntry.COLUMN_TYPE));
                String version = cursor.getString(cursor.getColumnIndex(BookEntry.COLUMN_VERSION));
                String contentVersion = cursor.getString(cursor.getColumnIndex(BookEntry.COLUMN_CONTENT_VERSION));
                int userType = cursor.getInt(cursor.getColumnIndex(BookEntry.COLUMN_USER_TYPE));

                BookModel book = new BookModel();
                book.setBookID(id);
                book.setBookName(name);
                book.setBookCoverImgName(coverName);
                book.setBookType(type);
                book.setBookVersion(version);
                book.setUnits(getSimpleUnit(id));
                book.setBookLock(false);
                book.setUserType(userType);
                book.setContentVersion(contentVersion);

                bookList.add(book);
                cursor.moveToNext();
            }
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return bookList;
    }

    /**
     * Fills one BookModel with the header fields and the light unit list of the matching book.
     * When no row matches, it returns a freshly constructed BookModel, never null. Because book_id
     * is the primary key, the loop runs at most once.
     */
    public BookModel getBook(String bookID) {
        BookModel book = new BookModel();

        SQLiteDatabase db = getReadableDatabase();

        String selection = BookEntry.COLUMN_ID + "=?";
        String[] selectionArgs = { bookID };

        Cursor cursor = db.query(BookEntry.TABLE_NAME, null, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                int id = cursor.getInt(cursor.getColumnIndex(BookEntry.COLUMN_ID));
                String name = cursor.getString(cursor.getColumnIndex(BookEntry.COLUMN_NAME));
                String coverName = cursor.getString(cursor.getColumnIndex(BookEntry.COLUMN_COVER_NAME));
                int type = cursor.getInt(cursor.getColumnIndex(BookEntry.COLUMN_TYPE));
                String version = cursor.getString(cursor.getColumnIndex(BookEntry.COLUMN_VERSION));
                String contentVersion = cursor.getString(cursor.getColumnIndex(BookEntry.COLUMN_CONTENT_VERSION));
                int userType = cursor.getInt(cursor.getColumnIndex(BookEntry.COLUMN_USER_TYPE));

                book.setBookID(id);
                book.setBookName(name);
                book.setBookCoverImgName(coverName);
                book.setBookType(type);
                book.setUserType(userType);
                book.setBookVersion(version);
                book.setUnits(getSimpleUnit(id));
                book.setBookLock(false);
                book.setContentVersion(contentVersion);

                cursor.moveToNext();
            }
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return book;
    }

    /**
     * Lists a book's units with ID, index, name and cover name only. There is no ORDER BY, so
     * callers that need unit order should sort on the unit index themselves.
     */
    public List<UnitModel> getSimpleUnit(int bookID) {
        List<UnitModel> units = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        String selection = UnitEntry.COLUMN_BOOK_ID + "=?";
        String[] selectionArgs = { String.valueOf(bookID) };

        Cursor cursor = db.query(UnitEntry.TABLE_NAME, null, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                int unitID = cursor.getInt(cursor.getColumnIndex(UnitEntry.COLUMN_ID));
                int index = cursor.getInt(cursor.getColumnIndex(UnitEntry.COLUMN_INDEX));
                String name = cursor.getString(cursor.getColumnIndex(UnitEntry.COLUMN_NAME));
                String coverName = cursor.getString(cursor.getColumnIndex(UnitEntry.COLUMN_COVER_NAME));

                UnitModel unit = new UnitModel();
                unit.setDatabaseID(unitID);
                unit.setUnitIndex(index);
                unit.setUnitName(name);
                unit.setUnitCoverName(coverName);

                units.add(unit);
                cursor.moveToNext();
            }
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return units;
    }

    /**
     * Loads a book's units with all their children. Each unit runs one vocabulary query and one
     * reading query, and each word runs one sentence query. For example, three units of ten words
     * each cost 1 + 3×2 + 30 = 37 queries.
     */
    public List<UnitModel> getUnit(int bookID) {
        List<UnitModel> units = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        String selection = UnitEntry.COLUMN_BOOK_ID + "=?";
        String[] selectionArgs = { String.valueOf(bookID) };

        Cursor cursor = db.query(UnitEntry.TABLE_NAME, null, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                int unitID = cursor.getInt(cursor.getColumnIndex(UnitEntry.COLUMN_ID));
                int index = cursor.getInt(cursor.getColumnIndex(UnitEntry.COLUMN_INDEX));
                String name = cursor.getString(cursor.getColumnIndex(UnitEntry.COLUMN_NAME));
                String coverName = cursor.getString(cursor.getColumnIndex(UnitEntry.COLUMN_COVER_NAME));

                UnitModel unit = new UnitModel();
                unit.setDatabaseID(unitID);
                unit.setUnitIndex(index);
                unit.setUnitName(name);
                unit.setUnitCoverName(coverName);
                // Each nested call opens its own cursor while this outer cursor is still open.
                // That works because all of them read through the same database object.
                unit.setVocabs(getVocab(unitID));
                unit.setReadings(getReading(unitID));

                units.add(unit);
                cursor.moveToNext();
            }
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return units;
    }

    /**
     * Loads one unit by its own ID with vocabulary, sentences and readings, wrapped in a list.
     * Because unit_id is the primary key, the list has zero or one element.
     */
    public List<UnitModel> getSingleUnit(int unitID) {
        List<UnitModel> units = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        String selection = UnitEntry.COLUMN_ID + "=?";
        String[] selectionArgs = { String.valueOf(unitID) };

        Cursor cursor = db.query(UnitEntry.TABLE_NAME, null, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                int id = cursor.getInt(cursor.getColumnIndex(UnitEntry.COLUMN_ID));
                int index = cursor.getInt(cursor.getColumnIndex(UnitEntry.COLUMN_INDEX));
                String name = cursor.getString(cursor.getColumnIndex(UnitEntry.COLUMN_NAME));
                String coverName = cursor.getString(cursor.getColumnIndex(UnitEntry.COLUMN_COVER_NAME));

                UnitModel unit = new UnitModel();
                unit.setDatabaseID(id);
                unit.setUnitIndex(index);
                unit.setUnitName(name);
                unit.setUnitCoverName(coverName);
                unit.setVocabs(getVocab(id));
                unit.setReadings(getReading(id));

                units.add(unit);
                cursor.moveToNext();
            }
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return units;
    }

    /**
     * Rebuilds a unit's words with every stored column, including both audio name and URL pairs,
     * the favorite flag and the KK font. Each word then gets its example sentences through
     * getSentence before it is added to the list.
     */
    public List<VocabModel> getVocab(int unitID) {
        List<VocabModel> vocabs = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        String selection = VocabEntry.COLUMN_UNIT_ID + "=?";
        String[] selectionArgs = { String.valueOf(unitID) };

        Cursor cursor = db.query(VocabEntry.TABLE_NAME, null, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                int vocabID = cursor.getInt(cursor.getColumnIndex(VocabEntry.COLUMN_ID));
                String vocab = cursor.getString(cursor.getColumnIndex(VocabEntry.COLUMN_EN));
                int vocabIndex = cursor.getInt(cursor.getColumnIndex(VocabEntry.COLUMN_INDEX));
                String vocabKK = cursor.getString(cursor.getColumnIndex(VocabEntry.COLUMN_KK));
                String vocabType = cursor.getString(cursor.getColumnIndex(VocabEntry.COLUMN_TYPE));
                String vocabTW = cursor.getString(cursor.getColumnIndex(VocabEntry.COLUMN_TW));
                String voiceEN = cursor.getString(cursor.getColumnIndex(VocabEntry.COLUMN_VOICE_EN));
                String voiceEnURL = cursor.getString(cursor.getColumnIndex(VocabEntry.COLUMN_VOICE_EN_URL));
                String voiceTW = cursor.getString(cursor.getColumnIndex(VocabEntry.COLUMN_VOICE_TW));
                String voiceTwURL = cursor.getString(cursor.getColumnIndex(VocabEntry.COLUMN_VOICE_TW_URL));
                // Converts the stored integer flag back to a boolean: 1 gives true, and 0 gives
                // false.
                boolean isFavorite = cursor.getInt(cursor.getColumnIndex(VocabEntry.COLUMN_FAVORITE)) != 0;
                String vocabKKFont = cursor.getString(cursor.getColumnIndex(VocabEntry.COLUMN_KK_FONT));

                VocabModel vocabModel = new VocabModel();
                vocabModel.setDatabaseID(vocabID);
                vocabModel.setEnglishVocab(vocab);
                vocabModel.setVocabIndex(vocabIndex);
                vocabModel.setVocabKK(vocabKK);
                vocabModel.setVocabKKFont(vocabKKFont);
                vocabModel.setPartOfSpeech(vocabType);
                vocabModel.setChineseVocab(vocabTW);
                vocabModel.setEnglishVocabMP3(new VoiceModel(voiceEN, voiceEnURL));
                vocabModel.setChineseVocabMP3(new VoiceModel(voiceTW, voiceTwURL));
                vocabModel.setIsFavoriteVocab(isFavorite);

                // Appends the sentence text, audio and picture directly onto the model just built.
                // The word must therefore be constructed before this call.
                getSentence(vocabID, vocabModel);

                vocabs.add(vocabModel);
                cursor.moveToNext();
            }
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return vocabs;
    }

    /**
     * Lighter variant of getVocab for lists. It reads text, index, KK and font only, and leaves
     * audio, favorite and sentences at the model's defaults.
     */
    public List<VocabModel> getSimpleVocab(int unitID) {
        List<VocabModel> vocabs = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        String selection = VocabEntry.COLUMN_UNIT_ID + "=?";
        String[] selectionArgs = { String.valueOf(unitID) };

        Cursor cursor = db.query(VocabEntry.TABLE_NAME, null, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                int vocabID = cursor.getInt(cursor.getColumnIndex(VocabEntry.COLUMN_ID));
                String vocab = cursor.getString(cursor.getColumnIndex(VocabEntry.COLUMN_EN));
                int vocabIndex = cursor.getInt(cursor.getColumnIndex(VocabEntry.COLUMN_INDEX));
                String vocabKK = cursor.getString(cursor.getColumnIndex(VocabEntry.COLUMN_KK));
                String vocabKKFont = cursor.getString(cursor.getColumnIndex(VocabEntry.COLUMN_KK_FONT));
                String vocabType = cursor.getString(cursor.getColumnIndex(VocabEntry.COLUMN_TYPE));
                String vocabTW = cursor.getString(cursor.getColumnIndex(VocabEntry.COLUMN_TW));

                VocabModel vocabModel = new VocabModel();
                vocabModel.setDatabaseID(vocabID);
                vocabModel.setEnglishVocab(vocab);
                vocabModel.setVocabIndex(vocabIndex);
                vocabModel.setVocabKK(vocabKK);
                vocabModel.setVocabKKFont(vocabKKFont);
                vocabModel.setPartOfSpeech(vocabType);
                vocabModel.setChineseVocab(vocabTW);

                vocabs.add(vocabModel);
                cursor.moveToNext();
            }
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return vocabs;
    }

    /**
     * Appends each stored sentence of a word to the model, keeping English, Chinese and audio in
     * matching positions. The picture fields are overwritten by each row, so the last row read
     * wins. Row order is not specified by the query.
     */
    private void getSentence(int vocabID, VocabModel vocabModel) {
        SQLiteDatabase db = getReadableDatabase();

        String selection = SentenceEntry.COLUMN_VOCAB_ID + "=?";
        String[] selectionArgs = { String.valueOf(vocabID) };

        Cursor cursor = db.query(SentenceEntry.TABLE_NAME, null, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String sentenceEN = cursor.getString(cursor.getColumnIndex(SentenceEntry.COLUMN_SENTENCE_EN));
                String sentenceTW = cursor.getString(cursor.getColumnIndex(SentenceEntry.COLUMN_SENTENCE_TW));
                String sentenceImgName = cursor.getString(cursor.getColumnIndex(SentenceEntry.COLUMN_SENTENCE_PIC));
                String sentenceImgURL = cursor.getString(cursor.getColumnIndex(SentenceEntry.COLUMN_SENTENCE_PIC_URL));
                String voiceEN = cursor.getString(cursor.getColumnIndex(SentenceEntry.COLUMN_VOICE_SENTENCE_EN));
                String voiceEnURL = cursor.getString(cursor.getColumnIndex(SentenceEntry.COLUMN_VOICE_SENTENCE_EN_URL));

                vocabModel.addEnglishSentence(sentenceEN);
                vocabModel.addChineseSentence(sentenceTW);
                // These setters replace rather than append, unlike the add calls around them. One
                // picture per word is kept.
                vocabModel.setSentenceImgName(sentenceImgName);
                vocabModel.setSentenceImgURL(sentenceImgURL);
                vocabModel.addSentenceMP3(new VoiceModel(voiceEN, voiceEnURL));

                cursor.moveToNext();
            }
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Rebuilds a unit's reading passages. Each passage gets a one-item normal-speed audio list
     * with no URL, and a slow-speed list only when a slow audio name is stored.
     */
    public List<ReadingModel> getReading(int unitID) {
        List<ReadingModel> readings = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        String selection = ReadingEntry.COLUMN_UNIT_ID + "=?";
        String[] selectionArgs = { String.valueOf(unitID) };

        Cursor cursor = db.query(ReadingEntry.TABLE_NAME, null, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                int index = cursor.getInt(cursor.getColumnIndex(ReadingEntry.COLUMN_INDEX));
                String en = cursor.getString(cursor.getColumnIndex(ReadingEntry.COLUMN_EN));
                String tw = cursor.getString(cursor.getColumnIndex(ReadingEntry.COLUMN_TW));
                String voiceEn = cursor.getString(cursor.getColumnIndex(ReadingEntry.COLUMN_VOICE_EN));
                String voiceSlow = cursor.getString(cursor.getColumnIndex(ReadingEntry.COLUMN_VOICE_SLOW_EN));
                ReadingModel mReading = new ReadingModel();
                mReading.setIndex(index);
                mReading.setEnglishSentence(en);
                mReading.setChineseSentence(tw);

                List<VoiceModel> voiceList = new ArrayList<>();
                // The normal audio list is always set, even when the stored name is NULL. Callers
                // then see one VoiceModel whose name is null rather than an empty list.
                VoiceModel voice = new VoiceModel(voiceEn, null);
                voiceList.add(voice);
                mReading.setSentenceMP3(voiceList);

                // Null and empty names both leave the slow list unset, so the model keeps its own
                // default for it.
                if (voiceSlow != null && !voiceSlow.equals("")) {
                    voiceList = new ArrayList<>();
                    voice = new VoiceModel(voiceSlow, null);
                    voiceList.add(voice);
                    mReading.setSentenceSlowMP3(voiceList);
                }

                readings.add(mReading);
                cursor.moveToNext();
            }
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return readings;
    }

    /**
     * Returns how many reading passages a unit has, with 0 for an unknown unit.
     */
    public int getReadingSize(int unitID) {
        SQLiteDatabase db = getReadableDatabase();

        String selection = ReadingEntry.COLUMN_UNIT_ID + "=?";
        String[] selectionArgs = { String.valueOf(unitID) };

        // Fetches every column only in order to count rows. getCount walks the result to find its
        // size.
        Cursor cursor = db.query(ReadingEntry.TABLE_NAME, null, selection, selectionArgs, null, null, null);

        int size = cursor.getCount();
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return size;
    }

    /**
     * Removes whole books. For each book it deletes every unit, together with that unit's
     * readings, words and sentences, and then the book row itself. Synchronized with addBook so a
     * book cannot be half-added while it is being deleted.
     */
    public synchronized void deleteBook(List<BookModel> bookList) {
        for (BookModel book: bookList) {
            // The unit list is read before any deletion, so the loop below works from a fixed
            // snapshot of unit IDs.
            List<UnitModel> units = getSimpleUnit(book.getBookID());
            Singleton.Logcat.e("delete units: " + units.size());
            for (UnitModel unit: units) {
                deleteUnit(unit.getDatabaseID());
            }
            // Runs after the unit loop even if some unit deletion failed and was rolled back. In
            // that case that unit's rows remain while the book row is removed.
            deleteBook(book.getBookID());
        }
    }

    /**
     * Deletes one unit's readings, words, sentences and then the unit row, all in one transaction.
     * A failure rolls back every step for that unit only. Sentences are matched by unit_id, which
     * addSentence stores on each row, so no word lookup is needed after the words are gone.
     */
    private void deleteUnit(int unitID) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            String[] stringId = { String.valueOf(unitID) };
            int row = db.delete(ReadingEntry.TABLE_NAME, ReadingEntry.COLUMN_UNIT_ID + "=?", stringId);
            Singleton.Logcat.e("row 1 unitID: " + unitID + ", delete: " + row);
            row = db.delete(VocabEntry.TABLE_NAME, VocabEntry.COLUMN_UNIT_ID + "=?", stringId);
            Singleton.Logcat.e("row 2 unitID: " + unitID + ", delete: " + row);
            row = db.delete(SentenceEntry.TABLE_NAME, SentenceEntry.COLUMN_UNIT_ID + "=?", stringId);
            Singleton.Logcat.e("row 3 unitID: " + unitID + ", delete: " + row);
            row = db.delete(UnitEntry.TABLE_NAME, UnitEntry.COLUMN_ID + "=?", stringId);
            Singleton.Logcat.e("row 4 unitID: " + unitID + ", delete: " + row);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Singleton.Logcat.e("Delete Book Error: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the single book row by primary key in its own transaction. Called only after the
     * book's units have been handled.
     */
    private void deleteBook(int bookID) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String [] stringID = { String.valueOf(bookID) };
            int row = db.delete(BookEntry.TABLE_NAME, BookEntry.COLUMN_ID + "=?", stringID);
            Singleton.Logcat.e("row 5 bookID: " + bookID + ", delete: " + row);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Singleton.Logcat.e("Delete Book Error: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sets or clears the favorite flag of one word, storing 1 or 0. It returns true when a row was
     * updated; vocab_id is the primary key, so the count is 0 or 1, and an unknown ID gives false.
     */
    public boolean updateFavoriteVocab(int vocabID, boolean isFavorite) {
        SQLiteDatabase db = getReadableDatabase();
        ContentValues value = new ContentValues();
        value.put(VocabEntry.COLUMN_FAVORITE, isFavorite ? 1 : 0);

        String selection = VocabEntry.COLUMN_ID + "=?";
        String[] selectionArgs = { String.valueOf(vocabID) };

        int row = db.update(VocabEntry.TABLE_NAME, value, selection, selectionArgs);
        Singleton.Logcat.e("favorite update: " + row);
        return row != 0;
    }

    /**
     * Collects distinct English words from both the dictionary table and the course vocabulary
     * table, either equal to the input or starting with it. The results are merged without
     * duplicates and returned sorted. For example, "app" in prefix mode could return ["app",
     * "apple", "application"].
     */
    public List<String> searchSimpleVocab(String vocab, boolean isExactMatch) {
        List<String> searchResult = new ArrayList<>();
        // The HashSet removes words found in both tables, so each word appears once in the result.
        Set<String> result = new HashSet<>();
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = { DictionaryEntry.COLUMN_DIC_EN };

        Cursor cursor;
        if (isExactMatch) {
            cursor = db.query(true, DictionaryEntry.TABLE_NAME, columns, DictionaryEntry.COLUMN_DIC_EN + "=?",
                    new String[] { vocab }, null, null, null, null);
        } else {
            // Prefix mode appends % to the input, so any % or _ typed by the user also act as LIKE
            // wildcards. SQLite's default LIKE ignores ASCII letter case, so "App" matches
            // "apple".
            cursor = db.query(true, DictionaryEntry.TABLE_NAME, columns, DictionaryEntry.COLUMN_DIC_EN + " LIKE ?",
                    new String[] { vocab + "%" }, null, null, null, null);
        }
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String english = cursor.getString(cursor.getColumnIndex(DictionaryEntry.COLUMN_DIC_EN));

                result.add(english);
                cursor.moveToNext();
            }
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }

        // The second query repeats the same match against the vocabulary table. Passing true as
        // the first argument asks for DISTINCT rows.
        columns = new String[] { VocabEntry.COLUMN_EN };
        if (isExactMatch) {
            cursor = db.query(true, VocabEntry.TABLE_NAME, columns, VocabEntry.COLUMN_EN + "=?",
                    new String[] { vocab }, null, null, null, null);
        } else {
            cursor = db.query(true, VocabEntry.TABLE_NAME, columns, VocabEntry.COLUMN_EN + " LIKE ?",
                    new String[] { vocab + "%" }, null, null, null, null);
        }
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String english = cursor.getString(cursor.getColumnIndex(VocabEntry.COLUMN_EN));

                result.add(english);
                cursor.moveToNext();
            }
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }

        // Sorting uses String's natural order, which is case-sensitive by character code.
        // Capitalised words therefore come before lowercase ones, as in "Apple" before "apple".
        if (result.size() != 0) {
            for (String v : result) {
                searchResult.add(v);
            }
            Collections.sort(searchResult);
        }

        return searchResult;
    }

    /**
     * Answers an exact-word lookup from two sources. Course vocabulary hits are grouped by unit,
     * and each unit is wrapped in a minimal book whose single unit holds the matching words. All
     * dictionary entries with that exact spelling, together with their example sentences, are
     * collected separately. Both parts go into one DictionarySearchResultModel.
     */
    public DictionarySearchResultModel searchVocab(String vocab) {
        DictionarySearchResultModel result = new DictionarySearchResultModel();
        SQLiteDatabase db = getReadableDatabase();

        String selection = VocabEntry.COLUMN_EN + "=?";
        String[] selectionArgs = { vocab };

        Cursor cursor = db.query(VocabEntry.TABLE_NAME, null, selection, selectionArgs, null, null, null, null);
        // Groups matching words by unit ID. A word present in units 3 and 8 produces two entries,
        // and therefore two books below, even when both units belong to the same book.
        Map<Integer, List<VocabModel>> vocabs = new HashMap<>();
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                int vocabID = cursor.getInt(cursor.getColumnIndex(VocabEntry.COLUMN_ID));
                int unitID = cursor.getInt(cursor.getColumnIndex(VocabEntry.COLUMN_UNIT_ID));
                String vocabEN = cursor.getString(cursor.getColumnIndex(VocabEntry.COLUMN_EN));
                int vocabIndex = cursor.getInt(cursor.getColumnIndex(VocabEntry.COLUMN_INDEX));
                String vocabKK = cursor.getString(cursor.getColumnIndex(VocabEntry.COLUMN_KK));
                String vocabType = cursor.getString(cursor.getColumnIndex(VocabEntry.COLUMN_TYPE));
                String vocabTW = cursor.getString(cursor.getColumnIndex(VocabEntry.COLUMN_TW));
                String voiceEN = cursor.getString(cursor.getColumnIndex(VocabEntry.COLUMN_VOICE_EN));
                String voiceEnURL = cursor.getString(cursor.getColumnIndex(VocabEntry.COLUMN_VOICE_EN_URL));
                String voiceTW = cursor.getString(cursor.getColumnIndex(VocabEntry.COLUMN_VOICE_TW));
                String voiceTwURL = cursor.getString(cursor.getColumnIndex(VocabEntry.COLUMN_VOICE_TW_URL));
                String vocabKKFont = cursor.getString(cursor.getColumnIndex(VocabEntry.COLUMN_KK_FONT));

                VocabModel vocabModel = new VocabModel();
                vocabModel.setDatabaseID(vocabID);
                vocabModel.setEnglishVocab(vocabEN);
                vocabModel.setVocabIndex(vocabIndex);
                vocabModel.setVocabKK(vocabKK);
                vocabModel.setVocabKKFont(vocabKKFont);
                vocabModel.setPartOfSpeech(vocabType);
                vocabModel.setChineseVocab(vocabTW);
                vocabModel.setEnglishVocabMP3(new VoiceModel(voiceEN, voiceEnURL));
                vocabModel.setChineseVocabMP3(new VoiceModel(voiceTW, voiceTwURL));

                if (vocabs.containsKey(unitID)) {
                    vocabs.get(unitID).add(vocabModel);
                } else {
                    List<VocabModel> tmp = new ArrayList<>();
                    tmp.add(vocabModel);
                    vocabs.put(unitID, tmp);
                }

                cursor.moveToNext();
            }

            // HashMap iteration order is unspecified, so books are added to the result in no
            // particular order.
            if (vocabs.size() != 0) {
                for (Integer id: vocabs.keySet()) {
                    // getSimpleBookByUnitID returns a book whose only unit is this one. get(0) is
                    // that unit, and the grouped words are attached to it.
                    BookModel book = getSimpleBookByUnitID(id);
                    List<VocabModel> tmp = vocabs.get(id);
                    book.getUnits().get(0).setVocabs(tmp);
                    result.addBook(book);
                }
            }
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }

        // The dictionary lookup runs whether or not the course vocabulary matched anything.
        List<VocabModel> vocabList = new ArrayList<>();
        cursor = db.query(DictionaryEntry.TABLE_NAME, null, DictionaryEntry.COLUMN_DIC_EN + "=?",
                new String[] { vocab }, null, null, null, null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                int dicID = cursor.getInt(cursor.getColumnIndex(DictionaryEntry.COLUMN_ID));
                String vocabEN = cursor.getString(cursor.getColumnIndex(DictionaryEntry.COLUMN_DIC_EN));
                String vocabKK = cursor.getString(cursor.getColumnIndex(DictionaryEntry.COLUMN_DIC_KK));
                String vocabType = cursor.getString(cursor.getColumnIndex(DictionaryEntry.COLUMN_DIC_TYPE));
                String vocabTW = cursor.getString(cursor.getColumnIndex(DictionaryEntry.COLUMN_DIC_TW));
                String voiceEN = cursor.getString(cursor.getColumnIndex(DictionaryEntry.COLUMN_DIC_EN_MP3));
                String voiceEnURL = cursor.getString(cursor.getColumnIndex(DictionaryEntry.COLUMN_DIC_EN_MP3_URL));
                String dicLevel = cursor.getString(cursor.getColumnIndex(DictionaryEntry.COLUMN_DIC_LEVEL));

                VocabModel vocabModel = new VocabModel();
                vocabModel.setDatabaseID(dicID);
                vocabModel.setEnglishVocab(vocabEN);
                vocabModel.setVocabKK(vocabKK);
                vocabModel.setPartOfSpeech(vocabType);
                vocabModel.setChineseVocab(vocabTW);
                vocabModel.setEnglishVocabMP3(new VoiceModel(voiceEN, voiceEnURL));
                vocabModel.setVocabLevel(dicLevel);
                getDictionarySentence(dicID, vocabModel);
                vocabList.add(vocabModel);
                cursor.moveToNext();
            }
            // The dictionary list is set only when at least one entry matched. Otherwise the
            // result keeps its own default for it.
            result.setDictionaryVocab(vocabList);
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }

        return result;
    }

    /**
     * Appends the example sentences of one dictionary entry to the model in matching English and
     * Chinese positions. The filter column is the dictionary ID column name, which
     * DictionarySentenceEntry also uses for its parent link.
     */
    public void getDictionarySentence(int dicID, VocabModel vocabModel) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(DictionarySentenceEntry.TABLE_NAME, null, DictionaryEntry.COLUMN_ID + "=?",
                new String[] { String.valueOf(dicID) }, null, null, null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String sentenceEn = cursor.getString(cursor.getColumnIndex(DictionarySentenceEntry.COLUMN_DIC_SENTENCE_EN));
                String sentenceTw = cursor.getString(cursor.getColumnIndex(DictionarySentenceEntry.COLUMN_DIC_SENTENCE_TW));

                vocabModel.addEnglishSentence(sentenceEn);
                vocabModel.addChineseSentence(sentenceTw);

                cursor.moveToNext();
            }
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Loads a whole batch of dictionary entries in one outer transaction, stamping each row with
     * the given version string. Any exception stops the loop and skips setTransactionSuccessful,
     * so the entire batch is rolled back and the table is left as it was before the call.
     */
    public void addDictionaryData(List<VocabModel> vocabList, String version) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction around all inserts also lets SQLite write the batch in one commit,
        // rather than one commit per entry.
        db.beginTransaction();
        try {
            for (VocabModel dictionary: vocabList) {

                ContentValues voice = new ContentValues();
                voice.put(DictionaryEntry.COLUMN_DIC_EN, dictionary.getEnglishVocab());
                voice.put(DictionaryEntry.COLUMN_DIC_KK, dictionary.getVocabKK());
                voice.put(DictionaryEntry.COLUMN_DIC_TW, dictionary.getChineseVocab());
                voice.put(DictionaryEntry.COLUMN_DIC_TYPE, dictionary.getPartOfSpeech());
                voice.put(DictionaryEntry.COLUMN_DIC_EN_MP3, dictionary.getEnglishVocabMP3().getName());
                voice.put(DictionaryEntry.COLUMN_DIC_EN_MP3_URL, dictionary.getEnglishVocabMP3().getURL());
                voice.put(DictionaryEntry.COLUMN_DIC_VERSION, version);
                voice.put(DictionaryEntry.COLUMN_DIC_LEVEL, dictionary.getVocabLevel());

                long newRowID = db.insertOrThrow(DictionaryEntry.TABLE_NAME, null, voice);

                // Sentences are attached using the generated row ID. addDictionarySentence opens a
                // nested transaction, and if that one is not marked successful, the outer batch is
                // rolled back when it ends.
                if (newRowID > 0) {
                    addDictionarySentence(newRowID, dictionary);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Singleton.Logcat.e("add vocab error: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts one row per English example sentence for a dictionary entry, all in one transaction.
     * Chinese entries are paired by position, and missing ones become "". The NOT NULL Chinese
     * column therefore never receives null from a short list.
     */
    public void addDictionarySentence(long ID, VocabModel dictionary) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();

            ContentValues sentence = new ContentValues();

            List<String> englishSentence = dictionary.getEnglishSentence();
            List<String> chineseSentence = dictionary.getChineseSentence();
            for (int i = 0; i < englishSentence.size(); i++) {
                sentence.put(DictionaryEntry.COLUMN_ID, ID);
                sentence.put(DictionarySentenceEntry.COLUMN_DIC_SENTENCE_EN, englishSentence.get(i));
                if (i < chineseSentence.size()) {
                    sentence.put(DictionarySentenceEntry.COLUMN_DIC_SENTENCE_TW, chineseSentence.get(i));
                } else {
                    sentence.put(DictionarySentenceEntry.COLUMN_DIC_SENTENCE_TW, "");
                }
                // The same ContentValues is reused for each row. Every iteration puts all three
                // keys again, so no value carries over from the previous sentence.
                db.insertOrThrow(DictionarySentenceEntry.TABLE_NAME, null, sentence);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Singleton.Logcat.e("add sentence error: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the number of dictionary entries, reading a single column only to keep the rows
     * small. 0 means the dictionary has not been loaded.
     */
    public int getDictionaryVocabCount() {
        SQLiteDatabase db = getReadableDatabase();
        // Specify which columns you want.
        String[] columns = { DictionaryEntry.COLUMN_DIC_VERSION };
        Cursor cursor = db.query(DictionaryEntry.TABLE_NAME, // The table to query
                columns, // The array of columns to return (pass null to get all)
                null, // The columns for the WHERE clause
                null, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                null // The sort order
        );

        int result = cursor.getCount();
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the version stamped on the first dictionary row returned, or "" when the table is
     * empty or that value is NULL. All rows written by one addDictionaryData call share the same
     * version.
     */
    public String getDictionaryVocabVersion() {
        SQLiteDatabase db = getReadableDatabase();
        // Specify which columns you want.
        String[] columns = { DictionaryEntry.COLUMN_DIC_VERSION };
        Cursor cursor = db.query(DictionaryEntry.TABLE_NAME, // The table to query
                columns, // The array of columns to return (pass null to get all)
                null, // The columns for the WHERE clause
                null, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                null // The sort order
        );

        String result = null;
        if (cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndex(DictionaryEntry.COLUMN_DIC_VERSION));
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }

        // Callers get a non-null string in every case, so they can compare it without a null
        // check.
        return result == null ? "" : result;
    }

    /**
     * Empties the dictionary by dropping both dictionary tables and creating them again. This runs
     * outside a transaction, so each statement takes effect on its own. DROP TABLE IF EXISTS lets
     * the call run even when a table is already gone.
     */
    public void clearDictionary() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(DictionaryEntry.DROP_TABLE());
        db.execSQL(DictionarySentenceEntry.DROP_TABLE());
        db.execSQL(DictionaryEntry.CREATE_TABLE());
        db.execSQL(DictionarySentenceEntry.CREATE_TABLE());
    }

    /**
     * Queues one dictionary audio file for download by storing its name and URL. The URL column is
     * NOT NULL, so a task without a URL fails and is only logged. Nothing prevents the same URL
     * from being queued twice.
     */
    public void addDictionaryDownloadTask(TaskModel task) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues content = new ContentValues();
            content.put(DictionaryTaskEntry.COLUMN_DIC_EN_MP3, task.getFileName());
            content.put(DictionaryTaskEntry.COLUMN_DIC_EN_MP3_URL, task.getFileURL());

            db.insertOrThrow(DictionaryTaskEntry.TABLE_NAME, null, content);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Singleton.Logcat.e("add dictionary task error: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns every queued dictionary audio task in the order SQLite returns them.
     */
    public List<TaskModel> getDictionaryTask() {
        List<TaskModel> taskList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query(DictionaryTaskEntry.TABLE_NAME, // The table to query
                null, // The array of columns to return (pass null to get all)
                null, // The columns for the WHERE clause
                null, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                null // The sort order
        );
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String enMP3Name = cursor.getString(cursor.getColumnIndex(DictionaryTaskEntry.COLUMN_DIC_EN_MP3));
                String enMp3Url = cursor.getString(cursor.getColumnIndex(DictionaryTaskEntry.COLUMN_DIC_EN_MP3_URL));

                // Rebuilds each task from the stored name and URL, passing -1 as the third
                // constructor argument. The row's own index column is not read.
                TaskModel task = new TaskModel(enMP3Name, enMp3Url, -1);
                taskList.add(task);

                cursor.moveToNext();
            }
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return taskList;
    }

    /**
     * Removes queued dictionary tasks by URL rather than by row index. Every row with that URL is
     * deleted, including duplicates queued earlier.
     */
    public void removeDictionaryTask(String mp3URL) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String [] stringID = { mp3URL };
            db.delete(DictionaryTaskEntry.TABLE_NAME, DictionaryTaskEntry.COLUMN_DIC_EN_MP3_URL + "=?", stringID);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Singleton.Logcat.e("Delete Book Error: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Queues one book audio file for download, tagged with its book ID. Like the dictionary queue,
     * the URL must be non-null or the insert fails and is only logged.
     */
    public void addBookDownloadTask(int bookID, String mp3, String mp3Url) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues content = new ContentValues();
            content.put(BookTaskEntry.COLUMN_BOOK_ID, bookID);
            content.put(BookTaskEntry.COLUMN_BOOK_EN_MP3, mp3);
            content.put(BookTaskEntry.COLUMN_BOOK_EN_MP3_URL, mp3Url);

            db.insertOrThrow(BookTaskEntry.TABLE_NAME, null, content);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Singleton.Logcat.e("add dictionary task error: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Shared SQL fragments for building CREATE TABLE statements. Each Entry class extends it, so
     * its CREATE_TABLE can call these helpers unqualified.
     */
    private static class SQLDataType {
        static String INTEGER = "INTEGER";
        static String TEXT = "TEXT";
        static String REAL = "REAL";
        static String NULL = "NULL";
        static String AUTOINCREMENT = "AUTOINCREMENT";

        /**
         * getPrimaryKey("unit_id", true) gives "unit_id INTEGER PRIMARY KEY AUTOINCREMENT, " with
         * a trailing comma and space. Callers therefore concatenate the next column directly,
         * while after every other helper they add ", " themselves.
         */
        public static String getPrimaryKey(String key, boolean autoincrement) {
            if (autoincrement)
                return key + " " + INTEGER + " PRIMARY KEY " + AUTOINCREMENT + ", ";
            else {
                return key + " " + INTEGER + " PRIMARY KEY, ";
            }
        }

        /**
         * getForeignKey("unit_id", "Unit") gives "FOREIGN KEY(unit_id) REFERENCES Unit(unit_id)",
         * so the column must have the same name in both tables.
         */
        public static String getForeignKey(String key, String tableName) {
            return "FOREIGN KEY(" + key + ") REFERENCES " + tableName + "(" + key + ")";
        }

        /**
         * getTEXT("vocab", false) gives "vocab TEXT NOT NULL", and true gives plain "vocab TEXT".
         * The INTEGER and REAL helpers below follow the same rule.
         */
        public static String getTEXT(String key, boolean allowNull) {
            String tmp = key + " " + TEXT;
            if (!allowNull)
                tmp += " NOT NULL";
            return tmp;
        }

        public static String getINTEGER(String key, boolean allowNull) {
            String tmp = key + " " + INTEGER;
            if (!allowNull)
                tmp += " NOT NULL";
            return tmp;
        }

        public static String getREAL(String key, boolean allowNull) {
            String tmp = key + " " + REAL;
            if (!allowNull)
                tmp += " NOT NULL";
            return tmp;
        }
    }

    /**
     * Layout of the book table. book_id is a plain INTEGER PRIMARY KEY without AUTOINCREMENT,
     * because IDs come from the incoming BookModel and the unit table refers to them.
     */
    private static class BookEntry extends SQLDataType {
        static String TABLE_NAME = "Book";
        static final String COLUMN_ID = "book_id";
        static final String COLUMN_NAME = "book_name";
        static final String COLUMN_TYPE = "book_type";
        static final String COLUMN_VERSION = "book_version";
        static final String COLUMN_COVER_NAME = "book_cover_name";
        static final String COLUMN_COVER_URL = "book_cover_url";
        static final String COLUMN_CREATE_TIME = "book_create_time";
        static final String COLUMN_UPDATE_TIME = "book_update_time";
        static final String COLUMN_CONTENT_VERSION = "book_content_version";
        static final String COLUMN_USER_TYPE = "user_type";

        private BookEntry() {}

        /**
         * The name, type, both timestamps and user type are NOT NULL, so addBook must supply each
         * of them or the insert throws.
         */
        static String CREATE_TABLE() {
            return "CREATE TABLE " + TABLE_NAME + " (" +
                    getPrimaryKey(COLUMN_ID, false) +
                    getTEXT(COLUMN_NAME, false) + ", " +
                    getINTEGER(COLUMN_TYPE, false) + ", " +
                    getTEXT(COLUMN_VERSION, true) + ", " +
                    getTEXT(COLUMN_COVER_NAME, true) + ", " +
                    getTEXT(COLUMN_COVER_URL, true) + ", " +
                    getINTEGER(COLUMN_CREATE_TIME, false) + ", " +
                    getINTEGER(COLUMN_UPDATE_TIME, false) + ", " +
                    getTEXT(COLUMN_CONTENT_VERSION, true) + ", " +
                    getINTEGER(COLUMN_USER_TYPE, false) +
                    " )";
        }

        public static String DROP_TABLE() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
    }

    /**
     * Layout of the unit table. unit_id is generated by AUTOINCREMENT, and book_id links each unit
     * to its book.
     */
    private static class UnitEntry extends SQLDataType {
        static String TABLE_NAME = "Unit";
        static final String COLUMN_ID = "unit_id";
        static final String COLUMN_BOOK_ID = "book_id";
        static final String COLUMN_INDEX = "unit_index";
        static final String COLUMN_NAME = "unit_name";
        static final String COLUMN_COVER_NAME = "unit_cover_name";
        static final String COLUMN_COVER_URL = "unit_cover_url";

        private UnitEntry() {}

        /**
         * book_id is nullable here, but addUnit always supplies it. Index and name are required.
         */
        public static String CREATE_TABLE() {
            return "CREATE TABLE " + TABLE_NAME + " (" +
                    getPrimaryKey(COLUMN_ID, true) +
                    getINTEGER(COLUMN_BOOK_ID, true) + ", " +
                    getINTEGER(COLUMN_INDEX, false) + ", " +
                    getTEXT(COLUMN_NAME, false) + ", " +
                    getTEXT(COLUMN_COVER_NAME, true) + ", " +
                    getTEXT(COLUMN_COVER_URL, true) + " )";
        }

        public static String DROP_TABLE() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
    }

    /**
     * Layout of the course vocabulary table. vocab_id is generated and unit_id is the parent link.
     * The English word is the column that both search methods match against.
     */
    private static class VocabEntry extends SQLDataType {
        static String TABLE_NAME = "Vocabulary";
        static final String COLUMN_ID = "vocab_id";
        static final String COLUMN_UNIT_ID = "unit_id";
        static final String COLUMN_EN = "vocab";
        static final String COLUMN_INDEX = "vocab_index";
        static final String COLUMN_KK = "vocab_kk";
        static final String COLUMN_TYPE = "vocab_type";
        static final String COLUMN_TW = "vocab_tw";
        static final String COLUMN_VOICE_EN = "voice_vocab_en";
        static final String COLUMN_VOICE_TW = "voice_vocab_tw";
        static final String COLUMN_VOICE_EN_URL = "voice_vocab_en_url";
        static final String COLUMN_VOICE_TW_URL = "voice_vocab_tw_url";
        static final String COLUMN_FAVORITE = "vocab_favorite";
        static final String COLUMN_KK_FONT = "vocab_kk_font";

        private VocabEntry() {}

        /**
         * unit_id, the English word and the index are required, and every audio, KK, type,
         * favorite and font column may be NULL.
         */
        public static String CREATE_TABLE() {
            return "CREATE TABLE " + TABLE_NAME + " (" +
                    getPrimaryKey(COLUMN_ID, true) +
                    getINTEGER(COLUMN_UNIT_ID, false) + ", " +
                    getTEXT(COLUMN_EN, false) + ", " +
                    getINTEGER(COLUMN_INDEX, false) + ", " +
                    getTEXT(COLUMN_KK, true) + ", " +
                    getTEXT(COLUMN_TYPE, true) + ", " +
                    getTEXT(COLUMN_TW, true) + ", " +
                    getTEXT(COLUMN_VOICE_EN, true) + ", " +
                    getTEXT(COLUMN_VOICE_TW, true) + ", " +
                    getTEXT(COLUMN_VOICE_EN_URL, true) + ", " +
                    getTEXT(COLUMN_VOICE_TW_URL, true) + ", " +
                    getINTEGER(COLUMN_FAVORITE, true) + ", " +
                    getTEXT(COLUMN_KK_FONT, true) +
                    " )";
        }

        public static String DROP_TABLE() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
    }

    /**
     * Layout of the word example sentence table. Every row stores both vocab_id and unit_id, so
     * sentences can be read by word and deleted by unit.
     */
    private static class SentenceEntry extends SQLDataType {
        static final String TABLE_NAME = "Sentence";
        static final String COLUMN_ID = "_id";
        static final String COLUMN_UNIT_ID = "unit_id";
        static final String COLUMN_VOCAB_ID = "vocab_id";
        static final String COLUMN_SENTENCE_EN = "sentence_en";
        static final String COLUMN_SENTENCE_TW = "sentence_tw";
        static final String COLUMN_SENTENCE_PIC = "sentence_pic";
        static final String COLUMN_SENTENCE_PIC_URL = "sentence_pic_url";
        static final String COLUMN_VOICE_SENTENCE_EN = "voice_sentence_en";
        static final String COLUMN_VOICE_SENTENCE_EN_URL = "voice_sentence_en_url";


        private SentenceEntry() {}

        public static String CREATE_TABLE() {
            return "CREATE TABLE " + TABLE_NAME + " (" +
                    getPrimaryKey(COLUMN_ID, true) +
                    getINTEGER(COLUMN_UNIT_ID, false) + ", " +
                    getINTEGER(COLUMN_VOCAB_ID, false) + ", " +
                    getTEXT(COLUMN_SENTENCE_EN, true) + ", " +
                    getTEXT(COLUMN_SENTENCE_TW, true) + ", " +
                    getTEXT(COLUMN_SENTENCE_PIC, true) + ", " +
                    getTEXT(COLUMN_SENTENCE_PIC_URL, true) + ", " +
                    getTEXT(COLUMN_VOICE_SENTENCE_EN, true) + ", " +
                    getTEXT(COLUMN_VOICE_SENTENCE_EN_URL, true) +
                    " )";
        }

        public static String DROP_TABLE() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
    }

    /**
     * Layout of the reading passage table. The slow-speed audio columns were added in the v2 step
     * of onUpgrade and are also built here for new installs.
     */
    private static class ReadingEntry extends SQLDataType {
        static String TABLE_NAME = "Reading";
        static final String COLUMN_ID = "reading_id";
        static final String COLUMN_UNIT_ID = "unit_id";
        static final String COLUMN_INDEX = "reading_index";
        static final String COLUMN_EN = "reading_en";
        static final String COLUMN_TW = "reading_tw";
        static final String COLUMN_VOICE_EN = "voice_reading_en";
        static final String COLUMN_VOICE_EN_URL = "voice_reading_en_url";
        static final String COLUMN_VOICE_SLOW_EN = "voice_reading_slow_en";
        static final String COLUMN_VOICE_SLOW_EN_URL = "voice_reading_slow_en_url";

        private ReadingEntry() {}

        public static String CREATE_TABLE() {
            // The English and Chinese texts are NOT NULL, so a passage missing either text fails
            // to insert and is skipped by addReading.
            return "CREATE TABLE " + TABLE_NAME + " (" +
                    getPrimaryKey(COLUMN_ID, true) +
                    getINTEGER(COLUMN_UNIT_ID, true) + ", " +
                    getINTEGER(COLUMN_INDEX, false) + ", " +
                    getTEXT(COLUMN_EN, false) + ", " +
                    getTEXT(COLUMN_TW, false) + ", " +
                    getTEXT(COLUMN_VOICE_EN, true) + ", " +
                    getTEXT(COLUMN_VOICE_EN_URL, true) + ", " +
                    getTEXT(COLUMN_VOICE_SLOW_EN, true) + ", " +
                    getTEXT(COLUMN_VOICE_SLOW_EN_URL, true) +
                    " )";
        }

        public static String DROP_TABLE() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
    }

    /**
     * Layout of the dictionary table. Its rows are independent of books and units, and
     * clearDictionary drops and rebuilds it as a whole.
     */
    private static class DictionaryEntry extends SQLDataType {
        static String TABLE_NAME = "Dictionary";
        static final String COLUMN_ID = "dic_id";
        static final String COLUMN_DIC_EN = "dic_en";
        static final String COLUMN_DIC_KK = "dic_kk";
        static final String COLUMN_DIC_TYPE = "dic_type";
        static final String COLUMN_DIC_TW = "dic_tw";
        static final String COLUMN_DIC_VERSION = "dic_version";
        static final String COLUMN_DIC_EN_MP3 = "dic_en_audio";
        static final String COLUMN_DIC_EN_MP3_URL = "dic_en_audio_url";
        static final String COLUMN_DIC_LEVEL = "dic_level";

        private DictionaryEntry() {}

        public static String CREATE_TABLE() {
            // dic_version is NOT NULL, so addDictionaryData must be given a non-null version or
            // every insert in the batch fails.
            return "CREATE TABLE " + TABLE_NAME + " (" +
                    getPrimaryKey(COLUMN_ID, true) +
                    getTEXT(COLUMN_DIC_EN, false) + ", " +
                    getTEXT(COLUMN_DIC_KK, true) + ", " +
                    getTEXT(COLUMN_DIC_TYPE, true) + ", " +
                    getTEXT(COLUMN_DIC_TW, false) + ", " +
                    getTEXT(COLUMN_DIC_EN_MP3, true) + ", " +
                    getTEXT(COLUMN_DIC_EN_MP3_URL, true) + ", " +
                    getTEXT(COLUMN_DIC_LEVEL, true) + ", " +
                    getTEXT(COLUMN_DIC_VERSION, false) +
                    " )";
        }

        public static String DROP_TABLE() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
    }

    /**
     * Layout of the dictionary example sentence table. Its parent link column reuses
     * DictionaryEntry.COLUMN_ID, so the filter in getDictionarySentence and the key put by
     * addDictionarySentence both use "dic_id".
     */
    private static class DictionarySentenceEntry extends SQLDataType {
        static String TABLE_NAME = "DictionarySentence";
        static final String COLUMN_ID = "dic_sentence_id";
        static final String COLUMN_DIC_SENTENCE_EN = "dic_sentence_en";
        static final String COLUMN_DIC_SENTENCE_TW = "dic_sentence_tw";


        private DictionarySentenceEntry() {}

        /**
         * Both sentence texts are NOT NULL. This is why addDictionarySentence substitutes "" for
         * missing Chinese sentences.
         */
        public static String CREATE_TABLE() {
            return "CREATE TABLE " + TABLE_NAME + " (" +
                    getPrimaryKey(COLUMN_ID, true) +
                    getINTEGER(DictionaryEntry.COLUMN_ID, false) + ", " +
                    getTEXT(COLUMN_DIC_SENTENCE_EN, false) + ", " +
                    getTEXT(COLUMN_DIC_SENTENCE_TW, false) +
                    " )";
        }

        public static String DROP_TABLE() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
    }

    /**
     * Layout of the dictionary audio download queue, created in the v2 step or by onCreate. Rows
     * are keyed by a generated index but removed by URL.
     */
    private static class DictionaryTaskEntry extends SQLDataType {
        static String TABLE_NAME = "DictionaryTaskTable";
        static final String COLUMN_INDEX = "task_dic_index";
        static final String COLUMN_DIC_EN_MP3 = "task_dic_audio_name";
        static final String COLUMN_DIC_EN_MP3_URL = "task_dic_audio_url";

        private DictionaryTaskEntry() {}

        public static String CREATE_TABLE() {
            return "CREATE TABLE " + TABLE_NAME + " (" +
                    getPrimaryKey(COLUMN_INDEX, true) +
                    getTEXT(COLUMN_DIC_EN_MP3, true) + ", " +
                    getTEXT(COLUMN_DIC_EN_MP3_URL, false) +
                    " )";
        }

        public static String DROP_TABLE() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
    }

    /**
     * Layout of the book audio download queue. The book ID is nullable, and each queued file needs
     * a non-null URL.
     */
    private static class BookTaskEntry extends SQLDataType {
        static String TABLE_NAME = "BookTaskTable";
        static final String COLUMN_BOOK_ID = "task_book_id";
        static final String COLUMN_BOOK_EN_MP3 = "task_book_audio_name";
        static final String COLUMN_BOOK_EN_MP3_URL = "task_book_audio_url";
        static final String COLUMN_INDEX = "task_book_index";

        private BookTaskEntry() {}

        public static String CREATE_TABLE() {
            return "CREATE TABLE " + TABLE_NAME + " (" +
                    getPrimaryKey(COLUMN_INDEX, true) +
                    getINTEGER(COLUMN_BOOK_ID, true) + ", " +
                    getTEXT(COLUMN_BOOK_EN_MP3, true) + ", " +
                    getTEXT(COLUMN_BOOK_EN_MP3_URL, false) +
                    " )";
        }

        public static String DROP_TABLE() {
            return "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
    }
}
