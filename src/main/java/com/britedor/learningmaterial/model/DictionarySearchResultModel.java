/*
 * Collects dictionary search hits: books are merged by book ID so each ID appears once with its
 * hit units gathered under it, and a separate list holds vocabulary from the dictionary table.
 * Both lists start empty, and the getters return the live lists.
 */
package com.britedor.learningmaterial.model;

import java.util.ArrayList;
import java.util.List;

public class DictionarySearchResultModel {
    private List<BookModel> mBooks;
    private List<VocabModel> mVocabFromDictionaryTable;

    public DictionarySearchResultModel() {
        mBooks = new ArrayList<>();
        mVocabFromDictionaryTable = new ArrayList<>();
    }

    /**
     * 新增指定課本並且以單元的方式維護
     * 如果加入的課本已存在 mBooks 中則只將該課本內的單元加入至該課本中
     *
     * @param book 欲新增的課本
     */
    public void addBook(BookModel book) {
        // An empty list and an unseen book ID both lead to appending the passed book object
        // itself.
        if (mBooks.size() != 0) {
            boolean isBookExist = false;
            int bookIndexInTheList = 0;
            for (int i = 0; i < mBooks.size(); i++) {
                if (mBooks.get(i).getBookID() == book.getBookID()) {
                    isBookExist = true;
                    bookIndexInTheList = i;
                    break;
                }
            }

            if (isBookExist) {
                boolean isUnitExist = false;
                for (int i = 0; i < mBooks.get(bookIndexInTheList).getUnits().size(); i++) {
                    // Only the first unit of the incoming book is checked and merged, so when its
                    // ID is already present it must hold at least one unit; e.g. book 5 already
                    // holding units 1 and 2 gains unit 3 from a hit on unit 3, while a second hit
                    // on unit 2 changes nothing.
                    if (mBooks.get(bookIndexInTheList).getUnits().get(i).getUnitIndex() == book.getUnits().get(0).getUnitIndex()) {
                        isUnitExist = true;
                        break;
                    }
                }

                if (!isUnitExist)
                    mBooks.get(bookIndexInTheList).getUnits().add(book.getUnits().get(0));
            } else
                mBooks.add(book);
        } else
            mBooks.add(book);
    }

    public List<BookModel> getBook() {
        return mBooks;
    }

    public void setDictionaryVocab(List<VocabModel> vocabDic) {
        mVocabFromDictionaryTable = vocabDic;
    }

    public List<VocabModel> getDictionaryVocab() {
        return mVocabFromDictionaryTable;
    }
}
