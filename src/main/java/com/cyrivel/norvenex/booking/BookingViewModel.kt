/*
 * Keeps the shared booking data in StateFlows and moves it to and from Supabase tables. refreshAll
 * fills every flow in parallel after fetchCurrentUserAndRole. The wizard fills BookingState one
 * step at a time, and selectTimeSlot turns each finished selection into a CartItem keyed by its
 * appointment code. confirmAndCheckout writes the cart as PENDING rows and remembers it in
 * reservationCode, and the downpayment code then opens a hosted checkout session over Ktor.
 * confirmPaymentSuccess, cancelPayment and abandonBookingSession each clear reservationCode and
 * the payment flags.
 */
package com.cyrivel.norvenex.booking

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyrivel.norvenex.AppConfig
import com.cyrivel.norvenex.supabase
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.query.filter.PostgrestFilterBuilder
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.util.Base64
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Gives the Asia/Manila calendar day of an appointmentDate. fetchBookedAppointments compares this
 * day with the selected date, so both sides must come out as the same local day.
 */
fun parseAppointmentLocalDate(dateStr: String): LocalDate {
    return try {
        // A bare "yyyy-MM-dd" (ten characters, no T) is already a local date and is parsed as is,
        // with no zone shift.
        if (dateStr.length == 10 && !dateStr.contains("T")) {
            LocalDate.parse(dateStr)
        } else {
            // Turns "yyyy-MM-dd HH:mm:ss" into ISO form by replacing the space with T. A string
            // that already has Z or a + offset keeps it.
            var cleanStr = dateStr.replace(" ", "T")
            // Timestamps without a zone are treated as UTC
            if (!cleanStr.contains("Z") && !cleanStr.contains("+") && cleanStr.length > 10) {
                cleanStr += "Z"
            }
            // Asia/Manila is UTC+8, so an instant at 16:00Z or later falls on the next day:
            // T18:30:00Z is 02:30 on the following date. The T00:00:00.000Z that
            // confirmAndCheckout writes reads as 08:00 on the same date, so a booked day comes
            // back unchanged.
            Instant.parse(cleanStr).toLocalDateTime(TimeZone.of("Asia/Manila")).date
        }
    } catch (e: Exception) {
        // Any parse failure is logged and handed to the lenient fallback instead of being thrown,
        // so callers always get a date.
        println("⚠️ WARNING [parseAppointmentLocalDate]: Instant.parse failed for raw string '$dateStr'. Falling back to safeParseLocalDate. Error: ${e.message}")
        safeParseLocalDate(dateStr)
    }
}

/** The first ten characters as a date ("yyyy-MM-dd"); an unreadable string gives 1970-01-01, which matches no booking. */
fun safeParseLocalDate(dateStr: String): LocalDate =
    try { LocalDate.parse(dateStr.take(10)) } catch (e: Exception) { LocalDate.fromEpochDays(0) }

/** The current instant as an ISO-8601 UTC timestamp, the form the web app writes to createdAt columns. */
fun formatCurrentDateTimeForWeb(): String = Clock.System.now().toString()

/** A new row id: "c" plus 24 characters over [a-z0-9]. */
internal fun newRowId(): String = "c" + (1..24).map { (('a'..'z') + ('0'..'9')).random() }.joinToString("")

/** A new appointment code, e.g. "APT-7K2Q9XM4". */
internal fun newAppointmentCode(): String = "APT-" + (1..8).map { (('A'..'Z') + ('0'..'9')).random() }.joinToString("")

/**
 * The one view model every signed-in screen shares. Its flows are loaded from the backend after
 * sign-in (fetchCurrentUserAndRole) and reloaded after each write that changes them.
 */
class BookingViewModel : ViewModel() {
    // Holds the wizard selection. Copy updates keep the fields a step does not touch, while a
    // fresh BookingState() wipes all of them.
    private val _uiState = MutableStateFlow(BookingState())
    val uiState: StateFlow<BookingState> = _uiState.asStateFlow()
    // selectTimeSlot drops any item with the same appointmentCode before it adds one, so each code
    // names one cart line.
    private val _cartItems = MutableStateFlow<List<CartItem>>(emptyList())
    val cartItems: StateFlow<List<CartItem>> = _cartItems.asStateFlow()
    private val _barbers = MutableStateFlow<List<Barber>>(emptyList())
    val barbers: StateFlow<List<Barber>> = _barbers.asStateFlow()
    private val _services = MutableStateFlow<List<Service>>(emptyList())
    val services: StateFlow<List<Service>> = _services.asStateFlow()
    private val _allDbUsers = MutableStateFlow<List<DbUser>>(emptyList())
    val allDbUsers: StateFlow<List<DbUser>> = _allDbUsers.asStateFlow()
    private val _allCustomers = MutableStateFlow<List<Customer>>(emptyList())
    val allCustomers: StateFlow<List<Customer>> = _allCustomers.asStateFlow()
    private val _allSales = MutableStateFlow<List<Sale>>(emptyList())
    val allSales: StateFlow<List<Sale>> = _allSales.asStateFlow()
    private val _userSales = MutableStateFlow<List<Sale>>(emptyList())
    val userSales: StateFlow<List<Sale>> = _userSales.asStateFlow()
    // Holds only the Payment rows whose saleId belongs to userSales.
    private val _userPayments = MutableStateFlow<List<Payment>>(emptyList())
    val userPayments: StateFlow<List<Payment>> = _userPayments.asStateFlow()
    private val _userAppointments = MutableStateFlow<List<Appointment>>(emptyList())
    val userAppointments: StateFlow<List<Appointment>> = _userAppointments.asStateFlow()
    // Holds the selected barber's appointments on the selected date. It is emptied whenever the
    // selection is reset.
    private val _bookedAppointments = MutableStateFlow<List<Appointment>>(emptyList())
    val bookedAppointments: StateFlow<List<Appointment>> = _bookedAppointments.asStateFlow()
    private val _barberSchedules = MutableStateFlow<List<BarberSchedule>>(emptyList())
    val barberSchedules: StateFlow<List<BarberSchedule>> = _barberSchedules.asStateFlow()
    // Maps each barber id to the set of that barber's blocked days, each day being the first ten
    // characters of a BarberAbsent date.
    private val _barberBlockedDates = MutableStateFlow<Map<String, Set<String>>>(emptyMap())
    val barberBlockedDates: StateFlow<Map<String, Set<String>>> = _barberBlockedDates.asStateFlow()
    private val _barberServiceJunction = MutableStateFlow<List<StaffServiceJunction>>(emptyList())
    val barberServiceJunction: StateFlow<List<StaffServiceJunction>> = _barberServiceJunction.asStateFlow()
    private val _customerProfile = MutableStateFlow<Customer?>(null)
    val customerProfile: StateFlow<Customer?> = _customerProfile.asStateFlow()
    private val _reviews = MutableStateFlow<List<Review>>(emptyList())
    val reviews: StateFlow<List<Review>> = _reviews.asStateFlow()
    private val _loyaltyCard = MutableStateFlow<LoyaltyCard?>(null)
    val loyaltyCard: StateFlow<LoyaltyCard?> = _loyaltyCard.asStateFlow()
    private val _loyaltyCardSetting = MutableStateFlow<LoyaltyCardSetting?>(null)
    val loyaltyCardSetting: StateFlow<LoyaltyCardSetting?> = _loyaltyCardSetting.asStateFlow()
    private val _loyaltyCardActivities = MutableStateFlow<List<LoyaltyCardActivity>>(emptyList())
    val loyaltyCardActivities: StateFlow<List<LoyaltyCardActivity>> = _loyaltyCardActivities.asStateFlow()
    // Maps each appointment id to its photos, kept in the order set by the comparator in
    // fetchAfterServicePhotos.
    private val _afterServicePhotos = MutableStateFlow<Map<String, List<AfterServicePhoto>>>(emptyMap())
    val afterServicePhotos: StateFlow<Map<String, List<AfterServicePhoto>>> = _afterServicePhotos.asStateFlow()
    private val _chatbotSettings = MutableStateFlow<List<ChatbotSetting>>(emptyList())
    val chatbotSettings: StateFlow<List<ChatbotSetting>> = _chatbotSettings.asStateFlow()
    // Stays 0 until BookingSetting gives an integer cutoffHours. A missing or non-integer value
    // leaves the last value in place.
    private val _bookingCutoffHours = MutableStateFlow(0)
    val bookingCutoffHours: StateFlow<Int> = _bookingCutoffHours.asStateFlow()
    private val _showBookingSuccessDialog = MutableStateFlow(false)
    val showBookingSuccessDialog: StateFlow<Boolean> = _showBookingSuccessDialog.asStateFlow()
    // setAwaitingPayment and setCheckoutUrl set these two flows, and resetPaymentState clears
    // both.
    private val _isAwaitingPayment = MutableStateFlow(false)
    val isAwaitingPayment: StateFlow<Boolean> = _isAwaitingPayment.asStateFlow()
    private val _checkoutUrl = MutableStateFlow<String?>(null)
    val checkoutUrl: StateFlow<String?> = _checkoutUrl.asStateFlow()
    // Each loading flag is raised around its load and lowered even when the load fails, because
    // guard swallows the error.
    private val _isLoadingServices = MutableStateFlow(false)
    val isLoadingServices: StateFlow<Boolean> = _isLoadingServices.asStateFlow()
    private val _isLoadingBarbers = MutableStateFlow(false)
    val isLoadingBarbers: StateFlow<Boolean> = _isLoadingBarbers.asStateFlow()
    private val _isLoadingReviews = MutableStateFlow(false)
    val isLoadingReviews: StateFlow<Boolean> = _isLoadingReviews.asStateFlow()

    /** Code of the reservation checkout wrote and nobody has paid, cancelled or abandoned yet (its Sale's saleCode). */
    private var reservationCode: String? = null
    // Created on first use by the downpayment checkout and kept for the view model's lifetime.
    private val http by lazy { HttpClient(OkHttp) }

    // ----- loading -----

    private suspend inline fun <reified T : Any> load(table: String, columns: Columns = Columns.ALL, crossinline where: PostgrestFilterBuilder.() -> Unit = {}): List<T> =
        supabase.from(table).select(columns) { filter { where() } }.decodeList<T>()

    /** Runs one load; a failure is printed and leaves the flow as it was. */
    private inline fun guard(what: String, block: () -> Unit) {
        // Because guard is inline, block can call suspend functions in the caller's coroutine. Any
        // Exception is printed and swallowed, so the flow keeps its previous value and the code
        // after guard still runs.
        try { block() } catch (e: Exception) { println("Error loading $what: ${e.message}") }
    }

    /** Reads the signed-in user's "User" row, hands its role (null without one) to [onResult], then loads every flow. */
    fun fetchCurrentUserAndRole(onResult: (Role?) -> Unit) {
        // The role is read and handed out before refreshAll, so the caller can route by role
        // without waiting for every table.
        viewModelScope.launch {
            var role: Role? = null
            guard("role") {
                val user = supabase.auth.currentUserOrNull()
                // role stays null when no one is signed in, when no User row matches, or when the
                // read fails inside guard.
                if (user != null) role = load<DbUser>("User") { eq("id", user.id) }.firstOrNull()?.role
            }
            onResult(role)
            // refreshAll suspends until every loader has finished.
            refreshAll()
        }
    }

    /** Loads every flow (in parallel). */
    suspend fun refreshAll(): Unit = coroutineScope {
        // Each loader runs in its own child coroutine and loads inside guard, so one failing table
        // does not cancel the others. coroutineScope returns only when all of them have finished.
        launch { fetchServices() }
        launch { fetchBarbers() }
        launch { fetchBarberSchedules() }
        launch { fetchBarberBlockedDates() }
        launch { guard("junction") { _barberServiceJunction.value = load("_BarberToService") } }
        launch { guard("users") { _allDbUsers.value = load("User") } }
        launch { guard("customers") { _allCustomers.value = load("Customer") } }
        launch { fetchAllSales() }
        launch { fetchReviews() }
        // Only the first LoyaltyCardSetting row is kept; with no rows the value becomes null.
        launch { guard("loyalty setting") { _loyaltyCardSetting.value = load<LoyaltyCardSetting>("LoyaltyCardSetting").firstOrNull() } }
        launch { fetchAfterServicePhotos() }
        launch { guard("chatbot") { _chatbotSettings.value = load("ChatbotSetting") } }
        launch { guard("cutoff hours") {
            // Decoded as a raw JsonObject, so a missing row, a missing column or a non-integer
            // value gives null and leaves the flow unchanged.
            load<JsonObject>("BookingSetting", Columns.list("cutoffHours")).firstOrNull()?.get("cutoffHours")?.jsonPrimitive?.intOrNull?.let { _bookingCutoffHours.value = it }
        } }
        // The profile loads first because fetchCustomerData prefers the profile's id and falls
        // back to the auth user's id.
        launch { fetchCustomerProfile(); fetchCustomerData() }
        // This reads the current selection, so it gives an empty list unless a barber and a date
        // are already chosen.
        launch { fetchBookedAppointments() }
    }

    suspend fun fetchServices() {
        _isLoadingServices.value = true
        // Publishes the whole Service table sorted with ServiceNameComparator. On failure the old
        // list stays.
        guard("services") { _services.value = load<Service>("Service").sortedWith(ServiceNameComparator()) }
        _isLoadingServices.value = false
    }

    suspend fun fetchBarbers() {
        _isLoadingBarbers.value = true
        guard("barbers") { _barbers.value = load("Barber") }
        _isLoadingBarbers.value = false
    }

    suspend fun fetchBarberSchedules() = guard("schedules") { _barberSchedules.value = load("BarberSchedule") }

    /** Barber id → its blocked "yyyy-MM-dd" dates from "BarberAbsent". */
    suspend fun fetchBarberBlockedDates() = guard("blocked dates") {
        // Each row is keyed by its barberId and keeps the first ten characters of its date, so
        // "yyyy-MM-dd 00:00:00" as written by updateBarberBlockedDates becomes "yyyy-MM-dd". toSet
        // drops repeated days.
        _barberBlockedDates.value = load<BarberAbsent>("BarberAbsent").groupBy({ it.barberId }, { it.date.take(10) }).mapValues { it.value.toSet() }
    }

    suspend fun fetchAllSales() = guard("sales") { _allSales.value = load("Sale") }

    suspend fun fetchAfterServicePhotos() = guard("photos") {
        // The list is sorted before grouping. groupBy keeps encounter order, so each appointment's
        // list stays in the comparator's order.
        _afterServicePhotos.value = load<AfterServicePhoto>("AfterServicePhoto").sortedWith(AfterServicePhotoCreatedAtDescendingComparator()).groupBy { it.appointmentId }
    }

    suspend fun fetchReviews() {
        _isLoadingReviews.value = true
        guard("reviews") {
            // One request embeds the author, the reviewed appointment (with barber and service)
            // and the reviewed sale (with barber and item services) under the aliases user,
            // appointment and sale. Rows come back newest createdAt first.
            _reviews.value = supabase.from("Review").select(Columns.raw(
                "*,user:User(firstName,lastName,email),appointment:Appointment(id,appointmentCode,barber:Barber(firstName,lastName),service:Service(name))," +
                    "sale:Sale(id,saleCode,barber:Barber(firstName,lastName),items:SaleItem(service:Service(name)))"
            )) { order("createdAt", Order.DESCENDING) }.decodeList<Review>()
        }
        _isLoadingReviews.value = false
    }

    /** The signed-in user's Customer row (keyed by the auth user's id). */
    suspend fun fetchCustomerProfile() = guard("profile") {
        val user = supabase.auth.currentUserOrNull()
        // Customer rows share the auth user's id, so the lookup is by id. When no one is signed in
        // the profile becomes null.
        _customerProfile.value = if (user == null) null else load<Customer>("Customer") { eq("id", user.id) }.firstOrNull()
    }

    /** The customer's appointments (newest first), sales, their payments, loyalty card and activities (oldest first). */
    suspend fun fetchCustomerData() {
        // Without a profile, the auth id serves as customerId. With neither, nothing is loaded and
        // the flows keep their values.
        val customerId = customerProfile.value?.id ?: supabase.auth.currentUserOrNull()?.id ?: return
        // Loads the customer's appointments sorted with AppointmentDateDescendingComparator.
        guard("appointments") { _userAppointments.value = load<Appointment>("Appointment") { eq("customerId", customerId) }.sortedWith(AppointmentDateDescendingComparator()) }
        guard("user sales") { _userSales.value = load("Sale") { eq("customerId", customerId) } }
        guard("payments") {
            // Depends on the Sale load just above: if that load failed, the previous userSales are
            // used. An empty list skips the request instead of sending an empty isIn filter.
            val saleIds = userSales.value.map { it.id }
            _userPayments.value = if (saleIds.isEmpty()) emptyList() else load("Payment") { isIn("saleId", saleIds) }
        }
        // Only the first LoyaltyCard row is kept; with none the value becomes null.
        guard("loyalty card") { _loyaltyCard.value = load<LoyaltyCard>("LoyaltyCard") { eq("customerId", customerId) }.firstOrNull() }
        guard("loyalty activities") {
            _loyaltyCardActivities.value = load<LoyaltyCardActivity>("LoyaltyCardActivity") { eq("customerId", customerId) }.sortedWith(LoyaltyCardActivityCreatedAtComparator())
        }
    }

    /** The selected barber's appointments on the selected date. */
    suspend fun fetchBookedAppointments() = guard("booked appointments") {
        // The selection is read once, so a change made during the request does not affect this
        // result.
        val state = uiState.value
        val barber = state.selectedBarber
        val date = state.selectedDate
        // Fetches all of the barber's appointments and filters them here by comparing each
        // appointmentDate's Asia/Manila day with the selected "yyyy-MM-dd". With no barber or date
        // selected, the list is cleared.
        _bookedAppointments.value = if (barber == null || date == null) emptyList() else
            load<Appointment>("Appointment") { eq("barberId", barber.id) }.filter { parseAppointmentLocalDate(it.appointmentDate) == safeParseLocalDate(date) }
    }

    /** Reload after a booking write. */
    private suspend fun reloadBookings() {
        // Reloads the customer's data first, then the selected barber's day, then all sales; each
        // step guards its own loads.
        fetchCustomerData()
        fetchBookedAppointments()
        fetchAllSales()
    }

    // ----- booking wizard and cart -----

    fun selectBarber(barber: Barber) = _uiState.update { it.copy(selectedBarber = barber) }

    fun selectService(service: Service) = _uiState.update { it.copy(selectedService = service) }

    /** [date] is "yyyy-MM-dd"; loads the selected barber's appointments on it. */
    fun selectDate(date: String) {
        // The date is stored before the fetch starts because fetchBookedAppointments reads it from
        // uiState.
        _uiState.update { it.copy(selectedDate = date) }
        viewModelScope.launch { fetchBookedAppointments() }
    }

    /**
     * Puts the chosen slot in the cart under the pending appointment code, replacing the item that
     * code already names (the one being edited); a new booking gets a new code.
     */
    fun selectTimeSlot(timeSlot: TimeSlot, onDone: () -> Unit) {
        val state = uiState.value
        // If barber, service or date is unset, this returns without touching the cart and without
        // calling onDone.
        val barber = state.selectedBarber ?: return
        val service = state.selectedService ?: return
        val date = state.selectedDate ?: return
        // Reusing pendingAppointmentCode turns a repeat pick into an edit. Picking slot A and then
        // slot B without prepareNewBooking leaves one item, holding B, under the same code.
        val code = state.pendingAppointmentCode ?: newAppointmentCode()
        // Filtering first keeps one item per code; the new or edited item goes to the end of the
        // list.
        _cartItems.update { items -> items.filter { it.appointmentCode != code } + CartItem(barber, service, date, timeSlot, code) }
        _uiState.update { it.copy(selectedTimeSlot = timeSlot, pendingAppointmentCode = code) }
        // onDone runs synchronously, after both flows are updated.
        onDone()
    }

    // Matches by appointmentCode rather than by equality, so the line goes even if its other
    // fields changed after the screen read it.
    fun removeCartItem(item: CartItem) = _cartItems.update { items -> items.filter { it.appointmentCode != item.appointmentCode } }

    /** Clears the selection so the next slot becomes a new cart item; the cart and a written reservation stay. */
    fun prepareNewBooking() {
        // Keeps only pendingSaleId. Clearing pendingAppointmentCode is what makes selectTimeSlot
        // create a new code for the next pick.
        _uiState.update { BookingState(pendingSaleId = it.pendingSaleId) }
        // The next selectDate reloads this list.
        _bookedAppointments.value = emptyList()
    }

    /**
     * Writes the cart as a pending reservation: the "Sale" (saleCode = the first item's appointment
     * code), its "SaleItem"s, one PENDING "Appointment" per item and the pending "Payment". An
     * earlier unpaid reservation of this session is deleted first.
     */
    fun confirmAndCheckout(onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        // The cart is read once, before the coroutine starts, so items changed during checkout are
        // not written.
        val items = cartItems.value
        viewModelScope.launch {
            try {
                // The message of this exception is what onError receives.
                val user = supabase.auth.currentUserOrNull() ?: throw IllegalStateException("Please log in again.")
                reservationCode?.let { abandonBookingSession(it) }
                // Without a Customer profile, the auth user's id is used as customerId.
                val customerId = customerProfile.value?.id ?: user.id
                val now = formatCurrentDateTimeForWeb()
                val saleId = newRowId()
                // total is the sum of the service prices, e.g. 250.0 + 150.0 = 400.0, and both
                // subtotal and totalAmount get it.
                val total = items.sumOf { it.service.price }
                // Sale is inserted first because SaleItem, Appointment and Payment all carry its
                // id. barberId is set only when every item has the same barber, otherwise it is
                // null. An empty cart throws at items.first() before anything is inserted, and the
                // error reaches onError.
                supabase.from("Sale").insert(Sale(
                    id = saleId, saleCode = items.first().appointmentCode, customerId = customerId,
                    barberId = items.map { it.barber.id }.distinct().singleOrNull(), subtotal = total, totalAmount = total,
                    createdAt = now, updatedAt = now, source = "BOOKING", status = "PENDING", downPaymentStatus = downPaymentStatus.PENDING.name
                ))
                // One SaleItem per cart item, with price and subtotal both equal to the service
                // price.
                supabase.from("SaleItem").insert(items.map { SaleItem(id = newRowId(), saleId = saleId, serviceId = it.service.id, price = it.service.price, subtotal = it.service.price) })
                // appointmentDate is the chosen day at midnight UTC, which
                // parseAppointmentLocalDate maps back to the same day. endMinutes adds the service
                // duration, e.g. a start of 600 with a 45-minute service ends at 645.
                supabase.from("Appointment").insert(items.map {
                    Appointment(
                        id = newRowId(), createdAt = now, updatedAt = now, customerId = customerId, barberId = it.barber.id,
                        serviceId = it.service.id, appointmentCode = it.appointmentCode, status = AppointmentStatus.PENDING,
                        appointmentDate = "${it.date}T00:00:00.000Z", startMinutes = it.timeSlot.startMinutes,
                        endMinutes = it.timeSlot.startMinutes + it.service.durationMinutes, saleId = saleId
                    )
                })
                // downPayment starts at 0.0; the downpayment checkout later writes the real amount
                // to this row, found by saleId.
                supabase.from("Payment").insert(Payment(
                    id = newRowId(), saleId = saleId, amount = total, downPayment = 0.0, method = "PAYMONGO",
                    status = "PENDING", createdAt = now, updatedAt = now
                ))
                // Set only after every insert has succeeded. It equals the Sale's saleCode.
                reservationCode = items.first().appointmentCode
                // confirmPaymentSuccess later reads pendingSaleId to find the rows to mark paid.
                _uiState.update { it.copy(pendingSaleId = saleId) }
                reloadBookings()
                // onSuccess receives the new sale id, after the reload.
                onSuccess(saleId)
            } catch (e: Exception) {
                e.printStackTrace()
                onError(e.message ?: "Checkout failed")
            }
        }
    }

    // ----- downpayment -----

    /**
     * Creates a checkout session for the downpayment at the payment service, records its id (and
     * the downpayment) on the sale's Payment row and hands its checkout_url to [onSuccess].
     */
    fun initiatePayMongoCheckout(
        checkInFee: Double,
        description: String,
        appointmentCode: String,
        saleId: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                // The request body holds one line item for the downpayment, the accepted method
                // types, the appointment code as reference number, app links for success and
                // cancel, and saleId and appointmentCode as metadata.
                val body = buildJsonObject {
                    putJsonObject("data") {
                        putJsonObject("attributes") {
                            putJsonArray("line_items") {
                                add(buildJsonObject {
                                    // amount is in centavos: Math.round(checkInFee * 100), so
                                    // 150.5 becomes 15050. quantity is always 1.
                                    put("name", description); put("amount", Math.round(checkInFee * 100)); put("currency", "PHP"); put("quantity", 1)
                                })
                            }
                            put("payment_method_types", buildJsonArray { add("gcash"); add("card"); add("paymaya") })
                            put("description", description)
                            put("reference_number", appointmentCode)
                            put("success_url", "norvenex://payment-success")
                            put("cancel_url", "norvenex://payment-cancel")
                            putJsonObject("metadata") { put("saleId", saleId); put("appointmentCode", appointmentCode) }
                        }
                    }
                }
                // HTTP Basic credentials: the secret key as the user name with an empty password,
                // Base64-encoded as "key:".
                val key = Base64.getEncoder().encodeToString("${AppConfig.paymentSecretKey}:".toByteArray())
                val response = http.post("${AppConfig.paymentApiUrl}/v1/checkout_sessions") {
                    header(HttpHeaders.Authorization, "Basic $key")
                    contentType(ContentType.Application.Json)
                    setBody(body.toString())
                }
                val text = response.bodyAsText()
                // Any non-2xx status throws with the status code and body, and that text reaches
                // onError.
                if (!response.status.isSuccess()) throw IllegalStateException("Payment service error ${response.status.value}: $text")
                // getValue throws when data, id, attributes or checkout_url is missing, which also
                // ends in onError.
                val data = Json.parseToJsonElement(text).jsonObject.getValue("data").jsonObject
                val sessionId = data.getValue("id").jsonPrimitive.content
                val url = data.getValue("attributes").jsonObject.getValue("checkout_url").jsonPrimitive.content
                // Records the session id and the downpayment on the sale's Payment rows before the
                // URL is handed out. If this update fails, onSuccess is not called.
                supabase.from("Payment").update({
                    set("paymongoCheckoutSessionId", sessionId)
                    set("downPayment", checkInFee)
                }) { filter { eq("saleId", saleId) } }
                onSuccess(url)
            } catch (e: Exception) {
                e.printStackTrace()
                onError(e.message ?: "Could not start the payment")
            }
        }
    }

    fun setCheckoutUrl(url: String?) { _checkoutUrl.value = url }

    fun setAwaitingPayment(awaiting: Boolean) { _isAwaitingPayment.value = awaiting }

    /** The Sale's downPaymentStatus (a [downPaymentStatus] name), or null when it cannot be read. */
    suspend fun checkDownPaymentStatus(saleId: String): String? =
        try { load<Sale>("Sale") { eq("id", saleId) }.firstOrNull()?.downPaymentStatus } catch (e: Exception) { null }

    /** Marks the down payment PAID and the appointments SCHEDULED, reloads, empties the cart and raises the success dialog. */
    fun confirmPaymentSuccess(onDone: () -> Unit) {
        // pendingSaleId is read before the launch because the state is reset inside the coroutine.
        val saleId = uiState.value.pendingSaleId
        viewModelScope.launch {
            // Without a pending sale nothing is written, yet the local reset, the reload and the
            // success dialog still happen. The same holds when an update throws, since the catch
            // only prints.
            if (saleId != null) try {
                // Updates run in order: Sale, then Payment, then Appointment. A failure stops the
                // later updates and leaves the earlier ones in place.
                supabase.from("Sale").update({ set("downPaymentStatus", downPaymentStatus.PAID.name) }) { filter { eq("id", saleId) } }
                supabase.from("Payment").update({ set("status", "PAID") }) { filter { eq("saleId", saleId) } }
                supabase.from("Appointment").update({ set("status", AppointmentStatus.SCHEDULED.name) }) { filter { eq("saleId", saleId) } }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            reservationCode = null
            _cartItems.value = emptyList()
            _uiState.value = BookingState()
            resetPaymentState()
            // Runs after the selection is cleared, so bookedAppointments comes back empty.
            reloadBookings()
            // The dialog flag stays true until dismissBookingSuccess is called.
            _showBookingSuccessDialog.value = true
            onDone()
        }
    }

    /**
     * Releases the unpaid reservation through CleanupPendingPayment (its rows become CANCELLED) and
     * resets the payment state. The cart stays, under new codes, so a new checkout does not reuse
     * the cancelled rows' codes.
     */
    fun cancelPayment() {
        // The code is taken and cleared first, so a second call finds null and only resets local
        // state.
        val code = reservationCode
        reservationCode = null
        resetPaymentState()
        // Clearing pendingAppointmentCode also stops the next slot pick from replacing an item
        // under an old code.
        _uiState.update { it.copy(pendingSaleId = null, pendingAppointmentCode = null) }
        if (code == null) return
        // Every cart item gets a fresh code, while its barber, service, date and slot stay the
        // same.
        _cartItems.update { items -> items.map { it.copy(appointmentCode = newAppointmentCode()) } }
        viewModelScope.launch {
            // The cleanup finishes before the reload, so the reload reads the rows as the cleanup
            // left them.
            CleanupPendingPayment(code).cleanup()
            reloadBookings()
        }
    }

    // An expired payment is handled exactly like a cancellation.
    fun expirePayment() = cancelPayment()

    fun resetPaymentState() {
        _isAwaitingPayment.value = false
        _checkoutUrl.value = null
    }

    /** Leaving the Book tab: deletes a reservation checkout wrote and nobody paid, and clears the booking. */
    fun abandonBookingSession() {
        // Local state is cleared synchronously, before any backend call, so the screen empties at
        // once.
        val code = reservationCode
        reservationCode = null
        _cartItems.value = emptyList()
        _uiState.value = BookingState()
        _bookedAppointments.value = emptyList()
        resetPaymentState()
        if (code != null) viewModelScope.launch {
            // The String argument resolves to a different abandonBookingSession, not to this
            // no-argument method, so there is no recursion.
            abandonBookingSession(code)
            reloadBookings()
        }
    }

    fun dismissBookingSuccess() { _showBookingSuccessDialog.value = false }

    // ----- profile, contact, reviews -----

    fun updateProfile(firstName: String, lastName: String, mobileNumber: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        // Without a signed-in user, onError runs at once and no coroutine starts.
        val user = supabase.auth.currentUserOrNull() ?: return onError("Please log in again.")
        // Delegates to an updateProfile overload that also receives this view model and the auth
        // user.
        viewModelScope.launch { updateProfile(firstName, lastName, mobileNumber, this@BookingViewModel, onSuccess, onError, user) }
    }

    fun submitContactMessage(name: String, email: String, message: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        // sendContactMessage runs in viewModelScope and is the one that calls onSuccess or
        // onError.
        viewModelScope.launch { sendContactMessage(name, email, message, onSuccess, onError) }
    }

    /** [reviewSource] says which the review is for (appointment or sale); the ids already carry it. */
    fun submitReview(
        serviceName: String,
        rating: Int,
        comment: String,
        isAnonymous: Boolean,
        appointmentId: String?,
        saleId: String?,
        reviewSource: String,
        onSuccess: () -> Unit
    ) {
        // Without a signed-in user this returns silently and onSuccess never runs.
        val user = supabase.auth.currentUserOrNull() ?: return
        viewModelScope.launch {
            // Named arguments pass serviceName on as service.
            submitReview(comment = comment, user = user, service = serviceName, rating = rating, appointmentId = appointmentId, saleId = saleId, isAnonymous = isAnonymous, onSuccess = onSuccess)
        }
    }

    fun updateReview(reviewId: String, rating: Int, comment: String?, onSuccess: () -> Unit) {
        viewModelScope.launch {
            try {
                // ReviewUpdate carries the new rating and comment, and only the row with reviewId
                // is changed.
                supabase.from("Review").update(ReviewUpdate(rating, comment)) { filter { eq("id", reviewId) } }
                // onSuccess runs only after the update and the reload. If the update fails, the
                // error is printed and onSuccess is skipped.
                fetchReviews()
                onSuccess()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun deleteReview(reviewId: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            try {
                // As in updateReview: onSuccess follows the delete and the reload, and a failed
                // delete only prints.
                supabase.from("Review").delete { filter { eq("id", reviewId) } }
                fetchReviews()
                onSuccess()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // ----- barber schedule -----

    suspend fun updateBarberBlockedDates(
        blockedDates: Set<String>,
        barberId: String,
        onError: (String) -> Unit
    ) {
        // Errors are printed and passed to onError, never rethrown.
        try {
            // Replaces the barber's whole set of absences: every existing BarberAbsent row is
            // deleted, then one row is inserted per date. An empty set leaves the barber with no
            // blocked dates.
            supabase.from("BarberAbsent").delete {
                filter {
                    eq("barberId", barberId)
                }
            }
            blockedDates.forEach { date ->
                val formattedDate = "$date 00:00:00"
                val randomId = newRowId()
                val newAbsenceRecord = BarberAbsent(
                    id = randomId,
                    barberId = barberId,
                    date = formattedDate,
                    reason = "Day Off",
                    createdAt = formatCurrentDateTimeForWeb()
                )
                // Inserts go one at a time. An error part way leaves only the dates inserted
                // before it, and the flow is not reloaded.
                supabase.from("BarberAbsent")
                    .insert(newAbsenceRecord)
            }
            // The flow is reloaded only after all writes succeed.
            fetchBarberBlockedDates()
        } catch (e: Exception) {
            e.printStackTrace()
            println("Error updating barber absences: ${e.message}")
            onError(e.message ?: "Failed to update blocked dates")
        }
    }
}
