/*
 * Connects a Unity game to Google Play Billing: Unity calls the public methods, and results go
 * back through UnitySendMessage to the game object named by UNITY_GO_NAME. InitGooglePlay must run
 * first, because it builds billingClient with the purchase listener and starts the connection.
 * Once setup reports OK, the state listener queries details for productIdList. Those results are
 * cached in ProductDetailsList, which Purchase(String, String) searches, so that call needs a
 * successful query first. Completed purchases are reported to Unity as raw JSON, sent to a remote
 * endpoint as a semicolon-joined order string with customInfo, and then consumed.
 */
package com.brinetra.ngoalongtruyensgyy;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The billing client, listeners and product caches are instance fields shared by every method
 * below, and none of them is set until InitGooglePlay runs.
 */
public class MainActivity extends UnityPlayerActivity {
    /**
     * Uses UnityPlayerActivity's simple name, not this class's, so log lines from this class are
     * tagged "UnityPlayerActivity".
     */
    public static final String TAG = UnityPlayerActivity.class.getSimpleName();
    /**
     * Every message CallUnity sends targets this game object; because the field is public and
     * non-final, changing it redirects all callbacks.
     */
    public static String UNITY_GO_NAME = "App";
    /**
     * The request code sent with the READ_PHONE_STATE request.
     */
    private static final int READ_PHONE_STATE_REQ_CODE = 1232;
    
    /**
     * Cached on the first getActivity call, which also sets context; the BillingClient builder
     * receives that context.
     */
    private Activity unityActivity; 
    private Context context;
    /**
     * Product IDs for the details query that runs after setup; ShowProduct(String) replaces the
     * whole list and AddProduct appends to it.
     */
    public List<String> productIdList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestPermissions reads UnityPlayer.currentActivity, so it runs only after
        // super.onCreate has set up the Unity player.
        super.onCreate(savedInstanceState);
        requestPermissions();
    }
	
	  private void initSDK() {
        Log.d("AndroidStart", "开始初始化谷歌");
    }


    private void requestPermissions() {
        // Checks the permission on UnityPlayer.currentActivity rather than on this, and asks only
        // when it is not already granted; otherwise it just logs.
        int permissionCheck = UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            requestReadPhoneStatePermission();
        } else {
            // Permission is already granted
            Log.i(TAG, "已经打开了所有权限");
        }
    }

    private void requestReadPhoneStatePermission() {
        // The user's answer arrives asynchronously in the activity's permission-result callback,
        // tagged with READ_PHONE_STATE_REQ_CODE.
        UnityPlayer.currentActivity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_REQ_CODE);
    }
	
	
    /**
     * Appends the fixed set of 23 IDs every time it is called, so two calls leave each ID listed
     * twice and the later details query receives duplicates.
     */
    public void AddProduct(String pid){
		productIdList.add("en.dqyy.daitan.a.006");
		productIdList.add("en.dqyy.daitan.a.030");
		productIdList.add("en.dqyy.daitan.a.098");
		productIdList.add("en.dqyy.daitan.a.198");
		productIdList.add("en.dqyy.daitan.a.328");
		productIdList.add("en.dqyy.daitan.a.648");
		productIdList.add("en.dqyy.daitan.b.free1");
		productIdList.add("en.dqyy.daitan.b.free2");
		productIdList.add("en.dqyy.daitan.b.free3");
		productIdList.add("en.dqyy.daitan.b.006");
		productIdList.add("en.dqyy.daitan.b.030");
		productIdList.add("en.dqyy.daitan.b.098");
		productIdList.add("en.dqyy.daitan.b.198");
		productIdList.add("en.dqyy.daitan.b.328");
		productIdList.add("en.dqyy.daitan.b.648");
		productIdList.add("en.dqyy.daitan.c.006");
		productIdList.add("en.dqyy.daitan.c.030");
		productIdList.add("en.dqyy.daitan.c.098");
		productIdList.add("en.dqyy.daitan.c.198");
		productIdList.add("en.dqyy.daitan.c.328");
		productIdList.add("en.dqyy.daitan.c.648");
		productIdList.add("en.dqyy.daitan.d.30");
		productIdList.add("en.dqyy.daitan.d.88");
    }

    private List<Purchase> purchasesList;
    private PurchasesUpdatedListener purchasesUpdatedListener;
    /**
     * The last OK details result; it stays null until the first successful query and is read by
     * Purchase(String, String) and getProductDetailsList.
     */
    private List<ProductDetails> ProductDetailsList;

    /**
     * The listener captures this call's customInfo, so every purchase completed afterwards is
     * reported to the endpoint with this value, not the one passed to Purchase.
     */
    public void InitGooglePlay(String customInfo){
        //初始化 客戶端溝通用 物件
        purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                           @Nullable List<Purchase> purchases) {

                int responseCode = billingResult.getResponseCode();

                if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    // Serializes the whole Purchase list with Gson, so the JSON mirrors Purchase's
                    // internal fields; extractPurchaseDetails depends on that shape.
                    String rawPurchaseJson = new Gson().toJson(purchases);  // 整個購買結果資料
                    String orderInfo = extractPurchaseDetails(rawPurchaseJson);
                    // callapi sends its request on a separate thread, so the Unity message below
                    // does not wait for the network.
                    callapi(customInfo , orderInfo);
                    SendUnityMessage("OnPurchaseResult" , rawPurchaseJson);
 
                    // 發貨實現
                    for (Purchase purchase : purchases) {
                        // Each purchase is consumed after it is reported; handlePurchase skips any
                        // that are not yet PURCHASED.
                        handlePurchase(purchase);
                    }

                } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    // Failure branches send only the numeric code as text, for example "1" for
                    // USER_CANCELED, so Unity tells failure from success because the payload is a
                    // number rather than a JSON array.
                    SendUnityMessage("OnPurchaseResult" , String.valueOf(responseCode));
                } else {
                    SendUnityMessage("OnPurchaseResult" , String.valueOf(responseCode));
                }
            }
        };

        // Fills this.context, which the builder below needs; skipping this call would hand the
        // builder a null context on first use.
        getActivity();
  
        // The billing library requires pending-purchase support to be enabled; with it, pending
        // one-time purchases also reach the listener, where handlePurchase ignores them until they
        // are PURCHASED.
        billingClient = BillingClient.newBuilder(this.context).setListener(purchasesUpdatedListener).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
        
        
        Log.d("InitGooglePlay", "startConnection");
        // StartConnectionCallBack also stores the listener in billingClientStateListener, and
        // ShowProduct reuses it to reconnect.
        billingClient.startConnection(StartConnectionCallBack());
    }


    BillingClientStateListener billingClientStateListener;
    private BillingClient billingClient;
    public BillingClientStateListener StartConnectionCallBack(){
         // 連線後的溝通處理，重啟連線（連線成功再處理）以及資料查詢的初始化。
        return  billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();

                // Unity receives the setup code whether or not setup succeeded; the product query
                // follows only on OK.
                SendUnityMessage("OnInitializedResult" , String.valueOf(responseCode));
                
                if (responseCode == BillingClient.BillingResponseCode.OK){
                    // Queries whatever productIdList holds at this moment, so IDs must be added or
                    // set before the connection completes.
                    ShowProduct(productIdList);
                }
            }
            
            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects at once with the same listener, with no delay or retry limit, so
                // every successful reconnect runs the product query again.
                billingClient.startConnection(this);
            }
        };
    }

    /**
     * Expects a JSON array of strings: ["a","b"] becomes a two-element list that replaces
     * productIdList. A null argument gives a null list, and the stream call in the overload then
     * throws NullPointerException.
     */
    public void ShowProduct(String pidjson){
        Gson gson = new Gson();
        Type listType = new TypeToken<List<String>>(){}.getType();
        productIdList = gson.fromJson(pidjson, listType);
 
        ShowProduct(productIdList);
    } 

    /**
     * Builds one INAPP product entry per ID; the query runs only after InitGooglePlay has created
     * billingClient, and does nothing before that.
     */
    public void ShowProduct(List<String> pidlist){
        // 商品清單資料
        List<QueryProductDetailsParams.Product> productList = pidlist.stream()
            .map(productId -> QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build())
            .collect(Collectors.toList());
            
        QueryProductDetailsParams queryProductDetailsParams =
        QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build();
 

        if (this.billingClient != null){
            billingClient.queryProductDetailsAsync(queryProductDetailsParams,  new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList) {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        // On a failed query it reconnects only when the client is not ready, and
                        // that setup callback then runs the query again.
                        if (!billingClient.isReady()) {
                            billingClient.startConnection(billingClientStateListener);
                        } else {
                            Log.d("Wait", "Chờ 1 tí");
                        }
                    } else {
                        // Replaces the cache on every OK response, including an empty one.
                        ProductDetailsList = productDetailsList;
                        if (ProductDetailsList != null && !ProductDetailsList.isEmpty()) {
                            for (int i = 0; i < ProductDetailsList.size(); i++) {
                                ProductDetails productDetails = ProductDetailsList.get(i);
                                Log.d("ProductDetails", productDetails.getDescription());
                                Purchase(ProductDetailsList.get(i) , "");
                            }
                        } else {
                            // 如果列表为空或null，你可以记录一个警告或者执行备用逻辑
                            Log.d("ProductDetails", "No products found");
                        }
                    }
                }
            });
        } 
    }

    

    /**
     * If nothing is cached yet, it starts a query but returns at once; because the query is
     * asynchronous, the first call returns null and the result reaches the cache later.
     */
    public List<ProductDetails> getProductDetailsList(String s){
        if (ProductDetailsList == null){
            ShowProduct(productIdList);
        }
        return ProductDetailsList;
    }

    public Activity CurrentActivity(){
        return getActivity();
    }
 

    /**
     * Reads the static UnityPlayer.currentActivity by reflection, so get ignores its argument. A
     * failure is printed and leaves both fields null, so the next call tries again.
     */
    Activity getActivity() {
        if(unityActivity == null) {
            Class<?> player;
            Field activity;
            try{
                player = Class.forName("com.unity3d.player.UnityPlayer");
                activity = player.getDeclaredField("currentActivity");
                this.unityActivity = (Activity)activity.get(player);
                this.context = this.unityActivity;
            }
            catch (ClassNotFoundException e) { System.out.println(e.getMessage()); }
            catch (IllegalAccessException e) { System.out.println(e.getMessage()); }
            catch (NoSuchFieldException e) { System.out.println(e.getMessage()); }
        }
        return this.unityActivity;
    }


    /**
     * Searches the cached details in order and launches the first matching product. An unknown ID
     * does nothing, and a null cache throws NullPointerException at size().
     */
    public void Purchase(String product_id , String customInfo) {
        Log.d("customInfo", customInfo);
        for (int i = 0; i < ProductDetailsList.size(); i++) {
            if (ProductDetailsList.get(i).getProductId().equals(product_id)){
                Purchase( ProductDetailsList.get(i) , customInfo);
                break;
            }
        }
    }


    /**
     * customInfo becomes the flow's account identifier, which handlePurchase later reads back. The
     * purchase result arrives in purchasesUpdatedListener, not here.
     */
    public void Purchase(ProductDetails productDetails , String customInfo) {
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
            
        // 訊息參數 
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(customInfo)
                .build();

        // 發送購買請求 收到結果回調
        billingClient.launchBillingFlow(CurrentActivity() , billingFlowParams);
    }

    


    void handlePurchase(Purchase purchase) {
        // Only PURCHASED items are consumed; pending ones return here without being consumed.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        // 此處需要purchaseToken而不是訂單ID
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        // 發送消耗參數 收到結果回調
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // A successful consume is only logged, and a failed one is dropped without any
                // retry or message to Unity.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("Debug", "Raw customInfo: " + (purchase.getAccountIdentifiers() != null ? purchase.getAccountIdentifiers().getObfuscatedAccountId() : "Unknown"));
                }
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }
    
 
    /**
     * Each purchase contributes orderId;productId;purchaseToken;packageName, and purchases are
     * joined with one more ";", so two purchases give eight fields and seven semicolons. If a key
     * is missing, get returns null and getAsString throws.
     */
    private String extractPurchaseDetails(String rawPurchaseJson) {
        Gson gson = new Gson();
        // raw data 字串不是json 為先存字串 Ex:"{12342}" 而是"{}" 故需跟標準json一樣再當一次 此步會 Ex:{"key":"{33343}"}
        JsonArray jsonArray = gson.fromJson(rawPurchaseJson, JsonArray.class);
        
        StringBuilder result = new StringBuilder();
        
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject purchaseObject = jsonArray.get(i).getAsJsonObject();
            // The member zza holds the purchase data as a JSON string, so it is parsed a second
            // time to reach its fields.
            String originalJson = purchaseObject.get("zza").getAsString();  // 訊息參數 
            JsonObject purchaseData = gson.fromJson(originalJson, JsonObject.class); 

            String orderId = purchaseData.get("orderId").getAsString();
            String productId = purchaseData.get("productId").getAsString();
            String packageName = purchaseData.get("packageName").getAsString();
            String purchaseToken = purchaseData.get("purchaseToken").getAsString();

            // 只追加你想要的数据，并确保没有多余的内容
            result.append(orderId).append(";").append(productId).append(";").append(purchaseToken).append(";").append(packageName);
            
            // Skipping the separator after the last purchase means the result never ends with ";".
            if (i < jsonArray.size() - 1) {  // 避免在最后一个元素后添加分号
                result.append(";");
            }
        }

         
        
        return result.toString();
    }

    // 建立並回呼請求
    public void callapi(String customInfo , String orderInfo) {
        // Both values are URL-encoded before they go into the query string, so every ";" in
        // orderInfo becomes %3B and spaces become "+".
        try {
            customInfo = URLEncoder.encode(customInfo, "UTF-8");
            orderInfo = URLEncoder.encode(orderInfo, "UTF-8");
            Log.d("Debug", "Encoded customInfo: " + customInfo);
            Log.d("Debug", "Encoded orderInfo: " + orderInfo);

            String urlString = String.format("https://pay.example/logon.pay_jp.on?appId=YOUR_APP_ID&customInfo=%s&orderInfo=%s", customInfo, orderInfo);
            Log.d("Debug", "Constructed URL: " + urlString);

            // Network I/O runs on its own thread because Android rejects it on the main thread.
            // The outcome is only logged; it is never reported to Unity or retried.
            Thread thread = new Thread(() -> {
                HttpURLConnection connection = null;
                try {
                    URL obj = new URL(urlString);
                    connection = (HttpURLConnection) obj.openConnection();
                    connection.setRequestMethod("GET"); // 確保是GET
                    // Connect and read each time out after 5000 ms, and either timeout lands in
                    // the catch below.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    // 发送请求
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // 处理成功响应的逻辑
                        Log.d("HTTP Request", "Request successful");
                    } else {
                        // 处理失败的逻辑
                        Log.e("HTTP Request", "Failed with response code: " + responseCode);
                    }
                } catch (Exception e) {
                    Log.e("HTTP Request", "Error during HTTP request: ", e);
                } finally {
                    // The connection is null only when URL parsing or opening failed, so
                    // disconnect runs only for an opened connection.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            });
            thread.start();  // 不需要Looper或Handler
            
        } catch( Exception ex){
            // Catches only encoding and URL-building errors; errors inside the thread are caught
            // in its own handler.
            Log.e("HTTP Request", "Error encoding URL or sending request: ", ex);
        }
    }

    /**
     * Returns the list before queryPurchasesAsync completes, so it is empty at return and filled
     * later when the listener runs.
     */
    public ArrayList GetPurchasesRecord(){
        ArrayList purchasesRecord = new ArrayList();
       
        PurchasesResponseListener purchasesResponseListener;
        purchasesResponseListener = new PurchasesResponseListener() {
            @Override public void onQueryPurchasesResponse(BillingResult billingResult, List purchasePurchases) {
                int responseCode = billingResult.getResponseCode();
                if(responseCode == BillingClient.BillingResponseCode.OK) {
                    int i=0;
                    int size=purchasePurchases.size();
                    for(;i<size;) {
                        i++;
                    }
                }
                // Adds the results whatever the response code, not only on OK.
                purchasesRecord.addAll(purchasePurchases);  
            }
        };  
        
        QueryPurchasesParams.Builder paramsBuilder = QueryPurchasesParams.newBuilder()  
            .setProductType(BillingClient.ProductType.INAPP); 

        billingClient.queryPurchasesAsync(paramsBuilder.build(), purchasesResponseListener); 
        return purchasesRecord;
    }


    /**
     * Follows the same asynchronous pattern: the list is returned empty and the listener appends
     * each record only when the response is OK and records exist.
     */
    public ArrayList<PurchaseHistoryRecord> GetPurchasesHistoryRecord(){
        ArrayList<PurchaseHistoryRecord> purchasesHistoryArry = new ArrayList<PurchaseHistoryRecord>();
        PurchaseHistoryResponseListener  purchaseHistoryResponseListener = new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult,
                                                  @Nullable List<PurchaseHistoryRecord> purchaseHistoryRecords) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    System.out.println("Failed to fetch purchase history: " + billingResult.getDebugMessage());
                } else {
                    System.out.println("Successfully fetched purchase history");
                    if (purchaseHistoryRecords != null && !purchaseHistoryRecords.isEmpty()) {
                        purchaseHistoryRecords.forEach(record -> {
                            System.out.println("Purchase record: " + record.getPurchaseToken());
                            purchasesHistoryArry.add(record);
                        });
                    } else {
                        System.out.println("No purchase history available.");
                    }
                }
            }
        };

        QueryPurchaseHistoryParams.Builder params = QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP);
        // Each record's token is printed as it is added, while a failure prints only the debug
        // message.
        billingClient.queryPurchaseHistoryAsync(params.build(), purchaseHistoryResponseListener);
        return purchasesHistoryArry;
    }


    public void SendUnityMessage(String method, String message) {
        // Every callback goes to the single game object UNITY_GO_NAME; method names the handler on
        // that object.
        CallUnity(MainActivity.UNITY_GO_NAME, method, message);
    }

    /**
     * Calls the static UnitySendMessage by reflection, so the invoke target is ignored. It returns
     * true on success and false otherwise, and an exception thrown inside the call is dropped
     * without being printed.
     */
    boolean CallUnity(String goName, String method, String data) {
        try {
            final Class<?> player = Class.forName("com.unity3d.player.UnityPlayer");
            final Method unity_calls = player.getMethod("UnitySendMessage", String.class,String.class,String.class);
            unity_calls.invoke(player, goName, method, data);
            return true;
        }
        catch (ClassNotFoundException e) { System.out.println(e.getMessage()); }
        catch (NoSuchMethodException e) { System.out.println(e.getMessage()); }
        catch (IllegalAccessException e) { System.out.println(e.getMessage()); }
        catch (InvocationTargetException e) {}
        return false;
    }
}
