/*
 * Builds a book product record from one JSON object. Some keys are required and others are
 * optional with defaults, and the content file name is derived from the id. Parsing runs top to
 * bottom inside one try block, so a missing required key or a wrongly typed value stops it at that
 * point and leaves every later field at its default. The result is a bean with plain accessors.
 * SearchResponseBean creates one of these for each search hit.
 */
package com.jalnovel.puppy.android.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductBean {
	String bookName = "";
	String author = "";
	/**
	 * Numeric fields default to 0 and string fields to empty text; the JSON constructor overwrites
	 * them only as far as parsing gets.
	 */
	long price = 0;
	String productId = "";
	String createDate = "";
	String ownerDisplayName = "";
	String publisher = "";
	long downloadAmount = 0;
	long specialPrice = 0; // 特價
	long discount = 0; // 折扣數
	long rating = 0;
	String category = "";
	long categoryID = 0;
	String ownerId = "";
	String ownerUID = "";
	String privacy = "";
	long eventTime = 0;

	/**
	 * cover_url is read from the "cover" key and cover_file_name from "thumbnailImage", while
	 * content_file_name is never read from JSON but built from the product id.
	 */
	String cover_url = "";
	String content_file_name = "";
	String cover_file_name = "";
	
	String cutterDisplayName = "";
	int cuttingCnt = 0;
	String ref = "";
	String metaSite = "";
	String productNumber = "";
	int obtainType = 0;
	int status = 0;
	int convStatus = 0;
	

	/**
	 * Leaves every field at its default, for callers that fill the bean through setters.
	 */
	public ProductBean() {
		super();
	}

	public ProductBean(JSONObject jObj) {
		super();
		try {
			// prefer "bookId"; fall back to the "$oid" of "_id"
			if (!jObj.has("bookId")) {
				// getJSONObject throws when "_id" is absent or not an object, which jumps to the
				// catch with productId still empty and nothing else parsed.
				JSONObject id_json_object = jObj.getJSONObject("_id");

				if (id_json_object != null) {
					productId = id_json_object.getString("$oid");
				} else {
					productId = "-1";
				}

			} else {
				productId = jObj.getString("bookId");
				if (productId == null) {
					productId = "-1";
				}
			}

			// From here on, keys read without a has() check are required: if createdate, name,
			// ownerDisplayName, author, publisher, thumbnailImage, ownerUid or eventTime is
			// missing, getString or getLong throws and every field after it keeps its default.
			createDate = jObj.getString("createdate");

			bookName = jObj.getString("name");

			// ownerID is optional, while the similarly named ownerUid read further down is
			// required.
			if (jObj.has("ownerID")) {
				ownerId = jObj.getString("ownerID");
			}

			ownerDisplayName = jObj.getString("ownerDisplayName");

			author = jObj.getString("author") != null ? jObj
					.getString("author") : "-1";
			publisher = jObj.getString("publisher") != null ? jObj
					.getString("publisher") : "-1";

			// Optional numeric keys fall back to 0 when they are absent; a present value that is
			// not a number throws and ends the parsing.
			if (jObj.has("downloadNum")) {
				downloadAmount = jObj.getLong("downloadNum") != 0 ? jObj
						.getLong("downloadNum") : 0;
			} else {
				downloadAmount = 0;
			}

			if (jObj.has("price")) {
				price = jObj.getLong("price") != 0 ? jObj.getLong("price") : 0;
			} else {
				price = 0;
			}

			if (jObj.has("specialPrice")) {
				specialPrice = jObj.getLong("specialPrice") != 0 ? jObj
						.getLong("specialPrice") : 0;
			} else {
				specialPrice = 0;
			}

			if (jObj.has("discount")) {
				discount = jObj.getLong("discount") != 0 ? jObj
						.getLong("discount") : 0;
			} else {
				discount = 0;
			}

			if (jObj.has("rating")) {
				rating = jObj.getLong("rating") != 0 ? jObj.getLong("rating")
						: 0;
			} else {
				rating = 0;
			}

			cover_file_name = jObj.getString("thumbnailImage") != null ? jObj
					.getString("thumbnailImage") : "-1";

			// An absent category or privacy key becomes the text "-1" rather than empty text,
			// unlike the optional keys after ownerUid, which keep their empty or zero defaults.
			if (jObj.has("category")) {
				category = jObj.getString("category") != null ? jObj
						.getString("category") : "-1";
			} else {
				category = "-1";
			}

			if (jObj.has("categoryID")) {
				categoryID = jObj.getLong("categoryID") != 0 ? jObj
						.getLong("categoryID") : 0;
			} else {
				categoryID = 0;
			}

			if (jObj.has("privacy")) {
				privacy = jObj.getString("privacy") != null ? jObj
						.getString("privacy") : "-1";
			} else {
				privacy = "-1";
			}

			ownerUID = jObj.getString("ownerUid") != null ? jObj
					.getString("ownerUid") : "-1";

			if (jObj.has("cutterDisplayName")) {
				cutterDisplayName = jObj.getString("cutterDisplayName");
			}
			if (jObj.has("cuttingCnt")) {
				cuttingCnt = jObj.getInt("cuttingCnt");
			}
			if (jObj.has("ref")) {
				ref = jObj.getString("ref");
			}
			if (jObj.has("metaSite")) {
				metaSite = jObj.getString("metaSite");
			}
			if (jObj.has("productNumber")) {
				productNumber = jObj.getString("productNumber");
			}
			if (jObj.has("obtainType")) {
				obtainType = jObj.getInt("obtainType");
			}
			if (jObj.has("status")) {
				status = jObj.getInt("status");
			}
			if (jObj.has("convStatus")) {
				convStatus = jObj.getInt("convStatus");
			}

			if (jObj.has("cover")) {
				cover_url = jObj.getString("cover");
			}
			// Derived, not parsed: a product id "5f1" gives "5f1_content.xml". It is set just
			// before eventTime is read, so a missing eventTime still leaves the file name in
			// place, while any earlier failure leaves it as empty text.
			content_file_name = productId + "_content.xml";

			eventTime = jObj.getLong("eventTime");

		} catch (JSONException e) {
			Log.e("JSON Parsing Error", "ProductBean: " + e.getMessage());
		}
	}

	public String getCover_url() {
		return cover_url;
	}

	public void setCover_url(String cover_url) {
		this.cover_url = cover_url;
	}

	public void setOwnerUID(String ownerUID) {
		this.ownerUID = ownerUID;
	}

	public void setPrivacy(String privacy) {
		this.privacy = privacy;
	}

	public void setEventTime(long etime) {
		this.eventTime = etime;
	}

	public long getEventTime() {
		return eventTime;
	}

	public String getOwnerUID() {
		return ownerUID;
	}

	public String getPrivacy() {
		return privacy;
	}

	public String getContent_file_name() {
		return content_file_name;
	}

	/**
	 * Replaces the derived name; nothing recomputes it later.
	 */
	public void setContent_file_name(String content_file_name) {
		this.content_file_name = content_file_name;
	}

	public String getCover_file_name() {
		return cover_file_name;
	}

	public void setCover_file_name(String cover_file_name) {
		this.cover_file_name = cover_file_name;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public long getPrice() {
		return price;
	}

	public void setPrice(long price) {
		this.price = price;
	}

	public String getProductId() {
		return productId;
	}

	/**
	 * Changing the id does not update content_file_name, which was built from the id when the JSON
	 * was parsed.
	 */
	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getOwnerDisplayName() {
		return ownerDisplayName;
	}

	public void setOwnerDisplayName(String ownerDisplayName) {
		this.ownerDisplayName = ownerDisplayName;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public long getDownloadAmount() {
		return downloadAmount;
	}

	public void setDownloadAmount(long downloadAmount) {
		this.downloadAmount = downloadAmount;
	}

	public long getSpecialPrice() {
		return specialPrice;
	}

	public void setSpecialPrice(long specialPrice) {
		this.specialPrice = specialPrice;
	}

	public long getDiscount() {
		return discount;
	}

	public void setDiscount(long discount) {
		this.discount = discount;
	}

	public long getRating() {
		return rating;
	}

	public void setRating(long rating) {
		this.rating = rating;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public long getCategoryID() {
		return categoryID;
	}

	public void setCategoryID(long categoryID) {
		this.categoryID = categoryID;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	/**
	 * @return the cutterDisplayName
	 */
	public String getCutterDisplayName() {
		return cutterDisplayName;
	}

	/**
	 * @param cutterDisplayName
	 *            the cutterDisplayName to set
	 */
	public void setCutterDisplayName(String cutterDisplayName) {
		this.cutterDisplayName = cutterDisplayName;
	}

	/**
	 * @return the cuttingCnt
	 */
	public int getCuttingCnt() {
		return cuttingCnt;
	}

	/**
	 * @param cuttingCnt
	 *            the cuttingCnt to set
	 */
	public void setCuttingCnt(int cuttingCnt) {
		this.cuttingCnt = cuttingCnt;
	}

	/**
	 * @return the ref
	 */
	public String getRef() {
		return ref;
	}

	/**
	 * @param ref
	 *            the ref to set
	 */
	public void setRef(String ref) {
		this.ref = ref;
	}

	/**
	 * @return the metaSite
	 */
	public String getMetaSite() {
		return metaSite;
	}

	/**
	 * @param metaSite
	 *            the metaSite to set
	 */
	public void setMetaSite(String metaSite) {
		this.metaSite = metaSite;
	}

	/**
	 * @return the productNumber
	 */
	public String getProductNumber() {
		return productNumber;
	}

	/**
	 * @param productNumber
	 *            the productNumber to set
	 */
	public void setProductNumber(String productNumber) {
		this.productNumber = productNumber;
	}

	/**
	 * @return the obtainType
	 */
	public int getObtainType() {
		return obtainType;
	}

	/**
	 * @param obtainType
	 *            the obtainType to set
	 */
	public void setObtainType(int obtainType) {
		this.obtainType = obtainType;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @return the convStatus
	 */
	public int getConvStatus() {
		return convStatus;
	}

	/**
	 * @param convStatus
	 *            the convStatus to set
	 */
	public void setConvStatus(int convStatus) {
		this.convStatus = convStatus;
	}

}
