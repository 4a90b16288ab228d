/*
 * Answers the generated books operations and the untagged visit counter with fixed or echoed
 * values, so the servlet test can check routing, parameter decoding and conversion from the
 * responses alone.
 */
package org.example.impl;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.List;

import org.example.api.BooksApi;
import org.example.api.DefaultApi;
import org.example.api.Response;
import org.example.api.Response.ResponseException;
import org.example.api.RestContext;
import org.example.model.Book;
import org.example.model.Rating;

/**
 * The test's implementation of the generated books API and of the untagged operation.
 */
public class BooksApiImpl implements BooksApi, DefaultApi {
  /**
   * The only book searchBooks knows, carrying a date, a list of enum formats and a rating for the
   * conversions to handle.
   */
  private static final Book CAROL = new Book().isbn("111").published(LocalDate.parse("1843-09-01"))
      .formats(List.of(Book.FormatsEnum.HARDCOVER, Book.FormatsEnum.EBOOK)).rating(Rating.NUMBER_2);

  @Override
  public Response<String> addReview(RestContext.RequestContext requestContext, String isbn, Integer stars, String text) {
    return Response.ok(isbn + ": " + stars + " " + text);
  }

  @Override
  public Response<Book> getBook(RestContext.RequestContext requestContext, String isbn) {
    return Response.ok(new Book().isbn(isbn));
  }

  @Override
  public Response<List<Book>> searchBooks(RestContext.RequestContext requestContext, LocalDate publishedBefore) {
    // isBefore is strict: publishedBefore 1900-01-01 returns CAROL, while 1843-09-01 itself would
    // return an empty list.
    return Response.ok(CAROL.getPublished().isBefore(publishedBefore) ? List.of(CAROL) : List.of());
  }

  @Override
  public Response<String> uploadCover(RestContext.RequestContext requestContext, String isbn, String caption, InputStream image)
      throws ResponseException {
    try {
      // The image stream is read to its end only to count its bytes; a read failure becomes a 500
      // with the exception's message.
      return Response.ok(isbn + ": " + caption + ", " + image.readAllBytes().length + " bytes");
    } catch (IOException e) {
      throw new ResponseException(500, e.getMessage());
    }
  }

  @Override
  public Response<Integer> countVisit(RestContext.RequestContext requestContext, Integer visits) {
    // One more than the visits cookie value: 2 gives 3.
    return Response.ok(visits + 1);
  }
}
