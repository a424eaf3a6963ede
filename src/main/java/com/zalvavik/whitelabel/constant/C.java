/*
 * Holds the app's fixed settings as static final fields in nested classes, reached by dotted paths
 * such as C.connection.url.apibase. Most values are read from Android resources through
 * App.getContext() when their nested class is initialized. The JVM does that on the first use of
 * each class, so each group loads on its own, and App must already return a usable context by
 * then. Literal strings, chars and numbers are compile-time constants that javac copies into
 * calling classes; resource-backed values are not. Some values are built from others: web and API
 * addresses from scheme, domain and delimiters, the multipart boundary from a random UUID, and
 * translation keys from type prefixes and delimiters.
 */
package com.zalvavik.whitelabel.constant;

import android.content.res.ColorStateList;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.gtbase.GTBaseActivity;
import com.zalvavik.whitelabel.util.ParseUtil;

import java.util.UUID;

/**
 * List of static constants used by the system.
 */
public final class C {
    /**
     * These patterns use SimpleDateFormat letter syntax. As string literals they are compile-time
     * constants, so javac copies them into each class that reads them, and changing one means
     * recompiling all of its users.
     */
    public static final class date {
        public static final class format {
            /**
             * Case matters here: MM is the month and mm the minute, and HH is the hour from 0 to
             * 23. The pattern carries no time zone, so the zone comes from whatever formatter
             * applies it.
             */
            public static final String json = "yyyy-MM-dd HH:mm:ss";
            /**
             * Ex. Fri, 23 Nov 2012
             */
            public static final String pretty = "EEE, d MMM yyyy";
        }
    }

    public static final class io {
        /**
         * This is a char, not a String. Appended to a String it adds the character, but added to
         * another char or an int it is numeric: '/' + 'a' is 47 + 97 = 144, not "/a".
         */
        public static final char slash = '/';

        public static final class cache {
            public static final class filename {
                public static final String session = "session";
            }
        }

        /**
         * Joining folder, the slash above, a base name and extension gives a relative path of the
         * form fonts/Name.ttf, so the name passed in must not already end in .ttf.
         */
        public static final class typeface {
            public static final String extension = ".ttf";
            public static final String folder = "fonts";
        }
    }

    /**
     * Everything in url is built once, on first use, from string resources. Any later change to a
     * resource, or to the configuration it depends on, does not reach these fields until the
     * process restarts.
     */
    public static final class connection {
        public static final class url {
            /**
             * The domain and scheme are the only inputs to every address derived below. The domain
             * should hold a bare host, with no scheme and no slashes, or the joined addresses
             * contain doubled separators.
             */
            public static final String domain = App.getContext().getString(R.string.web_url_domain);
            public static final String domainZalvavik = App.getContext().getString(R.string.web_url_domain_zalvavik);
            /**
             * This is exact, case-sensitive string equality. A domain resource that differs only
             * in case, or has a trailing slash, counts as not the Zalvavik cloud.
             */
            public static final boolean isZalvavikCloud = domainZalvavik.equals(domain);

            /**
             * The scheme must not end in "://", because the connector is added separately when
             * webdomain is formed.
             */
            public static final String scheme = App.getContext().getString(R.string.web_url_scheme);
            public static final String webdomain = scheme + delimiter.schemeDomainConnector + domain;
            public static final String webbase = webdomain + delimiter.urlString;
            /**
             * The postfix resource is appended directly after the trailing slash of webbase. If it
             * began with '/', the result would contain "//".
             */
            public static final String apibase = webbase + App.getContext().getString(R.string.webapi_url_postfix);
            /**
             * The extension is not part of apibase, so any address that needs it must have it
             * added by the code that builds the request.
             */
            public static final String extension = App.getContext().getString(R.string.webapi_url_extension);
            /**
             * action.register is read from a resource, not a constant, so initializing url also
             * initializes the whole action class. The registration address hangs off webbase, not
             * apibase.
             */
            public static final String registrationUrl = webbase + action.register;

            /**
             * Each action is a path piece read from its own resource. Touching any one of them
             * loads them all.
             */
            public static final class action {
                public static final String login = App.getContext().getString(R.string.webapi_url_action_login);
                public static final String apiLogin = App.getContext().getString(R.string.webapi_url_action_login_api);
                public static final String updateUser = App.getContext().getString(R.string.webapi_url_action_update_user);
                public static final String validateSession = App.getContext().getString(R.string.webapi_url_action_validate_session);
                public static final String logout = App.getContext().getString(R.string.webapi_url_action_logout);
                public static final String join = App.getContext().getString(R.string.webapi_url_action_join);
                public static final String claim = App.getContext().getString(R.string.webapi_url_action_claim);
                public static final String accept = App.getContext().getString(R.string.webapi_url_action_accept);
                public static final String bookmark = App.getContext().getString(R.string.webapi_url_action_bookmark);
                public static final String rate = App.getContext().getString(R.string.webapi_url_action_rate);
                public static final String follow = App.getContext().getString(R.string.webapi_url_action_follow);
                public static final String comment = App.getContext().getString(R.string.webapi_url_action_comment);
                public static final String comment_thread = App.getContext().getString(R.string.webapi_url_action_comment_thread);
                public static final String deleteClaim = App.getContext().getString(R.string.webapi_url_action_delete_claim);
                public static final String save = App.getContext().getString(R.string.webapi_url_action_savesettings);
                public static final String register = App.getContext().getString(R.string.web_url_action_register);
                public static final String settings = App.getContext().getString(R.string.web_url_action_settings);
                public static final String purchaseItem = App.getContext().getString(R.string.webapi_url_action_purchase_item);
                public static final String redeemItem = App.getContext().getString(R.string.webapi_url_action_redeem_item);
                public static final String unjoinProject = App.getContext().getString(R.string.webapi_url_action_unjoin_project);
                public static final String joinTeam = App.getContext().getString(R.string.webapi_url_action_join_team);
                public static final String unjoinTeam = App.getContext().getString(R.string.webapi_url_action_unjoin_team);
                public static final String resetTopic = App.getContext().getString(R.string.webapi_url_action_reset_topic);
                public static final String deleteComment = App.getContext().getString(R.string.webapi_url_action_delete_comment);
                public static final String deleteCommentThread = App.getContext().getString(R.string.webapi_url_action_delete_comment_thread);
                public static final String exitApp = App.getContext().getString(R.string.webapi_url_action_exit_app);
            }

            /**
             * These hold the API login paths for Facebook and Google sign-in. They are read
             * separately from the action group, so using them does not load every action string.
             */
            public static final class oauth {
                public static final String facebookLogin = App.getContext().getString(R.string.webapi_url_oauth_login_facebook_api);
                public static final String googleLogin = App.getContext().getString(R.string.webapi_url_oauth_login_google_api);
            }

            /**
             * These are the object names used in API paths. Like the actions, they are all read
             * together when any one is first used.
             */
            public static final class object {
                public static final String masters = App.getContext().getString(R.string.webapi_url_object_masters);
                public static final String bundles = App.getContext().getString(R.string.webapi_url_object_bundles);
                public static final String games = App.getContext().getString(R.string.webapi_url_object_games);
                public static final String categories = App.getContext().getString(R.string.webapi_url_object_categories);
                public static final String challenges = App.getContext().getString(R.string.webapi_url_object_challenges);
                public static final String bonusChallenge = App.getContext().getString(R.string.webapi_url_object_bonus_challenge);
                public static final String claims = App.getContext().getString(R.string.webapi_url_object_claims);
                public static final String users = App.getContext().getString(R.string.webapi_url_object_users);
                public static final String rewards = App.getContext().getString(R.string.webapi_url_object_rewards);
                public static final String store = App.getContext().getString(R.string.webapi_url_object_store);
                public static final String purchases = App.getContext().getString(R.string.webapi_url_object_purchases);
                public static final String comments = App.getContext().getString(R.string.webapi_url_object_comments);
                public static final String threads = App.getContext().getString(R.string.webapi_url_object_comment_threads);
                public static final String score = App.getContext().getString(R.string.webapi_url_object_score);
                public static final String followers = App.getContext().getString(R.string.webapi_url_object_followers);
                public static final String following = App.getContext().getString(R.string.webapi_url_object_following);
                public static final String friends = App.getContext().getString(R.string.webapi_url_object_friends);
                public static final String teams = App.getContext().getString(R.string.webapi_url_object_teams);
                public static final String notifications = App.getContext().getString(R.string.webapi_url_object_notifications);
                public static final String inbox = App.getContext().getString(R.string.webapi_url_object_inbox);
                public static final String unread = App.getContext().getString(R.string.webapi_url_object_unread);
                public static final String bookmarks = App.getContext().getString(R.string.webapi_url_object_bookmarks);
                public static final String accepts = App.getContext().getString(R.string.webapi_url_object_accepts);
                public static final String alerts = App.getContext().getString(R.string.webapi_url_object_alerts);
                public static final String validator = App.getContext().getString(R.string.webapi_url_object_validator);
                public static final String widget = App.getContext().getString(R.string.webapi_url_object_widget);
                public static final String categoriesChallengeLatest = App.getContext().getString(R.string.webapi_url_object_categories_challenge_latest);
            }

            /**
             * These are query parameter names. id comes from the key_id resource, outside the
             * webapi_url_param family used by its neighbours.
             */
            public static final class param {
                public static final String id = App.getContext().getString(R.string.key_id);
                public static final String sessionKey = App.getContext().getString(R.string.webapi_url_param_session_key);
                public static final String secretKey = App.getContext().getString(R.string.webapi_url_param_secret_key);
                public static final String apiKey = App.getContext().getString(R.string.webapi_url_param_api_key);
                public static final String deviceToken = App.getContext().getString(R.string.webapi_url_param_device_token);
                public static final String page = App.getContext().getString(R.string.webapi_url_param_page);
                public static final String limit = App.getContext().getString(R.string.webapi_url_param_limit);
                public static final String email = App.getContext().getString(R.string.webapi_url_param_email);
                public static final String username = App.getContext().getString(R.string.webapi_url_param_username);
                public static final String password = App.getContext().getString(R.string.webapi_url_param_password);
                public static final String fbId = App.getContext().getString(R.string.webapi_url_param_fb_id);
                public static final String masterId = App.getContext().getString(R.string.webapi_url_param_master_id);
                public static final String bundleId = App.getContext().getString(R.string.webapi_url_param_bundle_id);
                public static final String projectId = App.getContext().getString(R.string.webapi_url_param_project_id);
                public static final String gameId = App.getContext().getString(R.string.webapi_url_param_game_id);
                public static final String challengeId = App.getContext().getString(R.string.webapi_url_param_challenge_id);
                public static final String tweet = App.getContext().getString(R.string.webapi_url_param_tweet);
                public static final String fbWallpost = App.getContext().getString(R.string.webapi_url_param_fb_wallpost);
                public static final String type = App.getContext().getString(R.string.webapi_url_param_type);
                public static final String typeId = App.getContext().getString(R.string.webapi_url_param_type_id);
                public static final String userId = App.getContext().getString(R.string.webapi_url_param_user_id);
                public static final String teamId = App.getContext().getString(R.string.webapi_url_param_team_id);
                public static final String group = App.getContext().getString(R.string.webapi_url_param_group);
                public static final String flag = App.getContext().getString(R.string.webapi_url_param_flag);
                public static final String keywords = App.getContext().getString(R.string.webapi_url_param_keywords);
                /**
                 * getResources().getString here returns the same text as Context.getString, which
                 * the neighbouring fields use.
                 */
                public static final String callbackUrl = App.getContext().getResources().getString(R.string.webapi_url_param_callback_url);
                public static final String team = App.getContext().getResources().getString(R.string.webapi_url_param_team);
                public static final String appType = App.getContext().getString(R.string.webapi_url_param_app_type);
                public static final String appVersion = App.getContext().getString(R.string.webapi_url_param_app_version);

                /**
                 * These are the type values for objects, read from type_ resources. They are
                 * separate from the parameter name in param.type.
                 */
                public static final class typefield {
                    public static final String bundle = App.getContext().getString(R.string.type_bundle);
                    public static final String game = App.getContext().getString(R.string.type_game);
                    public static final String challenge = App.getContext().getString(R.string.type_challenge);
                    public static final String claim = App.getContext().getString(R.string.type_claim);
                    public static final String user = App.getContext().getString(R.string.type_user);
                }
            }

            /**
             * These are property names read from webapi_projection resources. The two checkpoint
             * entries name topic and challenge ids.
             */
            public static final class property {
                public static final String image = App.getContext().getString(R.string.webapi_projection_property_image);
                public static final String title = App.getContext().getString(R.string.webapi_projection_property_title);
                public static final String url = App.getContext().getString(R.string.webapi_projection_property_url);
                public static final String alertType = App.getContext().getString(R.string.webapi_projection_property_alertType);
                public static final String checkpointTopicId = App.getContext().getString(R.string.webapi_projection_property_checkpoint_topicId);
                public static final String checkpointChallengeId = App.getContext().getString(R.string.webapi_projection_property_checkpoint_challengeId);
            }

            /**
             * These are filter parameter names, one per listing filter: featured, latest and
             * category.
             */
            public static final class filter {
                public static final String featured = App.getContext().getString(R.string.webapi_filter_param_featured);
                public static final String latest = App.getContext().getString(R.string.webapi_filter_param_latest);
                public static final String category = App.getContext().getString(R.string.webapi_filter_param_category_id);
            }

            public static final class callback {
                public static final String completed = App.getContext().getString(R.string.webapi_callback_param_completed);
                public static final String password = App.getContext().getString(R.string.webapi_callback_param_password);
            }

            /**
             * Unlike action, these come from web_url resources, the same family as register and
             * settings.
             */
            public static final class webAction {
                public static final String challenge = App.getContext().getString(R.string.web_url_action_challenge);
                public static final String claim = App.getContext().getString(R.string.web_url_action_claim);
            }

            public static final class webPackage {
                public static final String play = App.getContext().getString(R.string.webapi_url_web_package_play);
            }

            /**
             * Inside url, the bare name delimiter means this class, because it hides
             * connection.delimiter, which holds the multipart pieces. With these characters a
             * query takes the form ?a=1&b=2.
             */
            public static final class delimiter {
                public static final char assignParamValue = '=';
                public static final char nextParameter = '&';
                public static final char startQuery = '?';
                public static final char urlString = '/';
                /**
                 * This is the only String in this group. The others are chars, which turn into
                 * numbers if added to each other.
                 */
                public static final String schemeDomainConnector = "://";
            }
        }

        /**
         * These are header names and values for building multipart parts. Joined with the field
         * delimiters below, a part header takes the form Content-Disposition: form-data; name="x";
         * filename="y".
         */
        public static final class postComponent {
            public static final class header {
                public static final String contentDisposition = "Content-Disposition";
                public static final String contentType = "Content-Type";
                public static final String contentLength = "Content-Length";
            }

            public static final class value {
                public static final String formData = "form-data";
                /**
                 * Used as a Content-Type, it may carry the charset field below, as in text/plain;
                 * charset=UTF-8.
                 */
                public static final String plainType = "text/plain";

                public static final class field {
                    public static final String name = "name";
                    public static final String filename = "filename";
                    public static final String charset = "charset";
                }
            }
        }

        public static final class result {
            /**
             * Key string for returning result object.
             */
            public static final String resultKey = "result";
            /**
             * errorKey is lower case and errorStr is upper case. String comparison is
             * case-sensitive, so the two never match each other.
             */
            public static final String errorKey = "error";
            public static final String contentTypeKey = "contentType";
            public static final String encodingKey = "encoding";
            public static final String errorStr = "ERROR";
        }

        /**
         * Delimiters used to build the post component.
         */
        public static final class delimiter {
            /**
             * The prefix and suffix for the boundary come from a resource. Multipart syntax caps a
             * boundary at 70 characters, and a UUID string is 36, so each copy of this part can be
             * at most 17 characters.
             */
            public static final String boundaryPart = App.getContext().getString(R.string.connection_multipart_boundary);
            /**
             * The UUID is drawn once, when connection.delimiter is first initialized. Every
             * multipart request in the process therefore shares one boundary, and a new one
             * appears only after a restart. Its randomness makes it unlikely to occur inside
             * uploaded content.
             */
            public static final String boundary = boundaryPart + UUID.randomUUID() + boundaryPart;
            /**
             * This separator goes before each part. The CRLF in front of the hyphens belongs to
             * the separator, so a part's content should not add its own trailing line end, or the
             * receiver keeps it as data.
             */
            public static final String multipart = "\r\n--" + boundary + "\r\n";
            /**
             * The closing delimiter adds "--" after the boundary. It is written once, after the
             * last part, and nothing sent after it is read as part of the body.
             */
            public static final String endRequest = "\r\n--" + boundary + "--\r\n";

            /**
             * These pieces are the same ones inlined into multipart and endRequest. Any separator
             * assembled by hand from them must match those strings exactly.
             */
            public static final String twoHyphens = "--";
            public static final String lineEnd = "\r\n";

            /**
             * These join form fields (a=1&b=2) and header parameters (name="x";). The string field
             * is the double quote that wraps parameter values.
             */
            public static final class field {
                public static final String and = "&";
                public static final String def = "=";
                public static final String end = ";";
                public static final String string = "\"";
            }

            public static final class header {
                /**
                 * A header line is name, ":", value and CRLF. No space is added after the colon,
                 * which HTTP allows.
                 */
                public static final String def = ":";
                public static final String end = "\r\n";
            }
        }

        /**
         * Http headers used for requests.
         */
        public static final class httpHeader {
            /**
             * final fixes only the array reference. Any caller that writes into get or post
             * changes the headers for every later request in the process.
             */
            public static final String[] get = App.getContext().getResources().getStringArray(R.array.connection_httpheader_get);
            public static final String[] post = App.getContext().getResources().getStringArray(R.array.connection_httpheader_post);
            /**
             * Unlike get and post, this is a single string, not an array.
             */
            public static final String multipart = App.getContext().getString(R.string.connection_httpheader_multipart);
        }

        public static final class setting {
            /**
             * All three timeouts are compile-time constants copied into callers. loginTimeout is
             * the largest, 350000 against 120000 for connecting and 200000 for reading.
             */
            public static final int connectTimeout = 120000;
            public static final int readTimeout = 200000;
            public static final int loginTimeout = 350000;

            public static final boolean useCaches = false;
            public static final String characterEncoding = App.getContext().getString(R.string.setting_default_character_encoding);
            /**
             * 65536 is 2^16, which is 64 KiB when counted in bytes.
             */
            public static final int maxBufferSize = 65536;
        }
    }

    /**
     * Each group below follows one layout: silent, sendErrorReport and surface flags, plus a debug
     * and a userfriendly message. Apart from wrapper, the flags come from bool resources, so a
     * build can switch them without code changes. Each group reads its resources only when it is
     * first used.
     */
    public static final class exception {
        public static final class uav {
            public static final boolean silent = App.getContext().getResources().getBoolean(R.bool.exception_uav_silent);
            public static final boolean sendErrorReport = App.getContext().getResources().getBoolean(R.bool.exception_uav_send_error_report);
            public static final boolean surface = App.getContext().getResources().getBoolean(R.bool.exception_uav_surface);

            public static final class msg {
                public static final String debug = App.getContext().getString(R.string.exception_uav_msg_debug);
                public static final String userfriendly = App.getContext().getString(R.string.exception_uav_msg_userfriendly);
            }
        }

        public static final class outOfRangeNumber {
            public static final boolean silent = App.getContext().getResources().getBoolean(R.bool.exception_outofrange_number_silent);
            public static final boolean sendErrorReport = App.getContext().getResources().getBoolean(R.bool.exception_outofrange_number_send_error_report);
            public static final boolean surface = App.getContext().getResources().getBoolean(R.bool.exception_outofrange_number_surface);

            public static final class msg {
                public static final String debug = App.getContext().getString(R.string.exception_outofrange_number_msg_debug);
                public static final String userfriendly = App.getContext().getString(R.string.exception_outofrange_number_msg_userfriendly);

                public static final class detail {
                    /**
                     * This range text is read from the txt_failure_userinput family, not from the
                     * exception resources used by the messages above.
                     */
                    public static final String range = App.getContext().getString(R.string.txt_failure_userinput_outofrange_number_range);
                }
            }
        }

        public static final class userinput {
            public static final boolean silent = App.getContext().getResources().getBoolean(R.bool.exception_userinput_silent);
            public static final boolean sendErrorReport = App.getContext().getResources().getBoolean(R.bool.exception_userinput_send_error_report);
            public static final boolean surface = App.getContext().getResources().getBoolean(R.bool.exception_userinput_surface);

            public static final class type {
                /**
                 * These two type messages come from user-input failure texts, separate from the
                 * debug and userfriendly pair below.
                 */
                public static final String integerOnly = App.getContext().getString(R.string.txt_failure_userinput_integer);
                public static final String numberOnly = App.getContext().getString(R.string.txt_failure_userinput_number);
            }

            public static final class msg {
                public static final String debug = App.getContext().getString(R.string.exception_userinput_msg_debug);
                public static final String userfriendly = App.getContext().getString(R.string.exception_userinput_msg_userfriendly);
            }
        }

        public static final class translate {
            public static final boolean silent = App.getContext().getResources().getBoolean(R.bool.exception_translate_silent);
            public static final boolean sendErrorReport = App.getContext().getResources().getBoolean(R.bool.exception_translate_send_error_report);
            public static final boolean surface = App.getContext().getResources().getBoolean(R.bool.exception_translate_surface);

            public static final class type {
                /**
                 * This is a literal, so unlike the rest of translate it does not depend on
                 * resources.
                 */
                public static final String JSON = "JSON";
            }

            public static final class msg {
                public static final String debug = App.getContext().getString(R.string.exception_translate_msg_debug);
                public static final String userfriendly = App.getContext().getString(R.string.exception_translate_msg_userfriendly);

                public static final class detail {
                    public static final String incomplete = App.getContext().getString(R.string.exception_translate_msg_detail_incomplete);

                    public static final class incompleteSource {
                        /**
                         * The incomplete resource is used as a String.format pattern, with the
                         * source resource as its only argument. It must consume at most one
                         * argument. An extra specifier throws MissingFormatArgumentException
                         * during class initialization, after which incompleteSource fails on every
                         * use. A literal percent sign must be written %%, and formatting uses the
                         * default locale.
                         */
                        public static final String file = String.format(detail.incomplete, App.getContext().getString(R.string.exception_translate_msg_detail_incomplete_source_file));
                        public static final String internet = String.format(detail.incomplete, App.getContext().getString(R.string.exception_translate_msg_detail_incomplete_source_internet));
                    }
                }
            }
        }

        public static final class api {
            public static final boolean silent = App.getContext().getResources().getBoolean(R.bool.exception_api_silent);
            public static final boolean sendErrorReport = App.getContext().getResources().getBoolean(R.bool.exception_api_send_error_report);
            public static final boolean surface = App.getContext().getResources().getBoolean(R.bool.exception_api_surface);
            /**
             * Only the api group has this extra flag; the other groups have the three-flag layout
             * alone.
             */
            public static final boolean noDetail = App.getContext().getResources().getBoolean(R.bool.exception_api_no_detail);

            public static final class msg {
                public static final String debug = App.getContext().getString(R.string.exception_api_msg_debug);
                public static final String userfriendly = App.getContext().getString(R.string.exception_api_msg_userfriendly);

                public static final class detail {
                    /**
                     * These detail strings are English literals, not resources, so they are not
                     * translated with the rest of the messages.
                     */
                    public static final String challengeIDNotSupplied = "Challenge ID not supplied";
                    public static final String claimIDNotSupplied = "Claim ID not supplied";
                    public static final String inventoryScopeNotSupplied = "Inventory scope not supplied";
                    public static final String parseDouble = "Error while parsing double";
                    public static final String parseFloat = "Error while parsing float";
                    public static final String parseInt = "Error while parsing int";
                    public static final String rewardIDNotSupplied = "Reward ID not supplied";
                    public static final String storeItemIDNotSupplied = "Store item ID not supplied";
                    public static final String storeScopeNotSupplied = "Store scope not supplied";
                    public static final String userIDNotSupplied = "User ID not supplied";
                }
            }
        }

        public static final class ui {
            public static final boolean silent = App.getContext().getResources().getBoolean(R.bool.exception_ui_silent);
            public static final boolean sendErrorReport = App.getContext().getResources().getBoolean(R.bool.exception_ui_send_error_report);
            public static final boolean surface = App.getContext().getResources().getBoolean(R.bool.exception_ui_surface);

            public static final class msg {
                public static final String debug = App.getContext().getString(R.string.exception_ui_msg_debug);
                public static final String userfriendly = App.getContext().getString(R.string.exception_ui_msg_userfriendly);

                public static final class detail {
                    /**
                     * Like the api details, these are untranslated English literals.
                     */
                    public static final String attachParent = "Error while attaching to parent";
                    public static final String hideloading = "Error while hiding loading animation";
                    public static final String showloading = "Error while starting loading animation";
                }
            }
        }

        public static final class http {
            public static final boolean silent = App.getContext().getResources().getBoolean(R.bool.exception_http_silent);
            public static final boolean sendErrorReport = App.getContext().getResources().getBoolean(R.bool.exception_http_send_error_report);
            public static final boolean surface = App.getContext().getResources().getBoolean(R.bool.exception_http_surface);

            public static final class msg {
                public static final String debug = App.getContext().getString(R.string.exception_http_msg_debug);
                public static final String userfriendly = App.getContext().getString(R.string.exception_http_msg_userfriendly);
            }
        }

        public static final class notConnected {
            public static final boolean silent = App.getContext().getResources().getBoolean(R.bool.exception_notconnected_silent);
            public static final boolean sendErrorReport = App.getContext().getResources().getBoolean(R.bool.exception_notconnected_send_error_report);
            public static final boolean surface = App.getContext().getResources().getBoolean(R.bool.exception_notconnected_surface);

            public static final class msg {
                public static final String debug = App.getContext().getString(R.string.exception_notconnected_msg_debug);
                public static final String userfriendly = App.getContext().getString(R.string.exception_notconnected_msg_userfriendly);
            }
        }

        public static final class connection {
            public static final boolean silent = App.getContext().getResources().getBoolean(R.bool.exception_connection_silent);
            public static final boolean sendErrorReport = App.getContext().getResources().getBoolean(R.bool.exception_connection_send_error_report);
            public static final boolean surface = App.getContext().getResources().getBoolean(R.bool.exception_connection_surface);

            public static final class msg {
                public static final String debug = App.getContext().getString(R.string.exception_connection_msg_debug);
                public static final String userfriendly = App.getContext().getString(R.string.exception_connection_msg_userfriendly);

                public static final class detail {
                    /**
                     * These lower-case phrases begin mid-sentence, unlike the capitalised detail
                     * strings elsewhere.
                     */
                    public static final String closingInputStream = "upon closing input stream";
                    public static final String closingOutputStream = "upon closing output stream";
                }
            }
        }

        public static final class wrapper {
            /**
             * This is the only group whose flags and messages are literals. Its values are copied
             * into callers at compile time, and initializing it needs no Context.
             */
            public static final boolean sendErrorReport = false;
            public static final boolean silent = true;
            public static final boolean surface = true;

            public static final class msg {
                public static final String debug = "GTWrapperException";
                public static final String userfriendly = "";
            }
        }

        public static final class session {
            public static final boolean silent = App.getContext().getResources().getBoolean(R.bool.exception_session_silent);
            public static final boolean sendErrorReport = App.getContext().getResources().getBoolean(R.bool.exception_session_send_error_report);
            public static final boolean surface = App.getContext().getResources().getBoolean(R.bool.exception_session_surface);

            public static final class msg {
                public static final String debug = App.getContext().getString(R.string.exception_session_msg_debug);
                public static final String userfriendly = App.getContext().getString(R.string.exception_session_msg_userfriendly);

                public static final class detail {
                    /**
                     * All three session details come from resources, so they follow the app's
                     * translations.
                     */
                    public static final String cacheSave = App.getContext().getString(R.string.exception_session_msg_detail_cache_save);
                    public static final String bundleSave = App.getContext().getString(R.string.exception_session_msg_detail_bundle_save);
                    public static final String bundleRestore = App.getContext().getString(R.string.exception_session_msg_detail_bundle_restore);
                }
            }
        }

        public static final class fblogin {
            /**
             * The Facebook login group follows the same three-flag layout and reads its own bool
             * resources.
             */
            public static final boolean silent = App.getContext().getResources().getBoolean(R.bool.exception_fblogin_silent);
            public static final boolean sendErrorReport = App.getContext().getResources().getBoolean(R.bool.exception_fblogin_send_error_report);
            public static final boolean surface = App.getContext().getResources().getBoolean(R.bool.exception_fblogin_surface);

            public static final class msg {
                public static final String debug = App.getContext().getString(R.string.exception_fblogin_msg_debug);
                public static final String userfriendly = App.getContext().getString(R.string.exception_fblogin_msg_userfriendly);
            }
        }

        public static final class login {
            public static final boolean silent = App.getContext().getResources().getBoolean(R.bool.exception_login_silent);
            public static final boolean sendErrorReport = App.getContext().getResources().getBoolean(R.bool.exception_login_send_error_report);
            public static final boolean surface = App.getContext().getResources().getBoolean(R.bool.exception_login_surface);

            public static final class msg {
                public static final String debug = App.getContext().getString(R.string.exception_login_msg_debug);
                public static final String userfriendly = App.getContext().getString(R.string.exception_login_msg_userfriendly);
            }
        }
    }

    public static final class analytics {
        /**
         * The two flags are read independently, so both, either or neither may be on.
         */
        public static final boolean useGoogleAnalytics = App.getContext().getResources().getBoolean(R.bool.setting_use_google_analytics);
        public static final boolean useFirebaseAnalytics = App.getContext().getResources().getBoolean(R.bool.setting_use_firebase_analytics);
    }

    public static final class map {
        /**
         * This is a float literal, so it is a compile-time constant.
         */
        public static final float zoom = 18f;
    }

    public static final class slidingMenu {
        /**
         * The value is stored as a string resource and converted by ParseUtil.parseFloat. The 0f
         * and false arguments are interpreted by that helper.
         */
        public static final float fadeDegree = ParseUtil.parseFloat(App.getContext().getString(R.string.slidingmenu_fade_degree), Float.valueOf(0f), false);
        public static final int smallScreenOffset = App.getContext().getResources().getInteger(R.integer.slidingmenu_smallscreen_offset);
        public static final int largeScreenWidth = App.getContext().getResources().getInteger(R.integer.slidingmenu_largescreen_width);
    }

    public static final class api {
        public static final class setting {
            /**
             * This is read with the rest of api.setting the first time that class is used.
             */
            public static final String secretKey = App.getContext().getResources().getString(R.string.webapi_secret);
        }

        public static final class projection {
            /**
             * These are shared, mutable arrays. Writing into an element changes the projection for
             * every caller.
             */
            public static final String[] apiLogin = App.getContext().getResources().getStringArray(R.array.projection_login_api);
            public static final String[] apiLoginExtras = App.getContext().getResources().getStringArray(R.array.projection_api_login_extras);
            public static final String[] savedSession = App.getContext().getResources().getStringArray(R.array.projection_saved_session);
        }

        public static final class keyName {
            /**
             * These three names feed translation.common. The code and more keys there are built
             * from them.
             */
            public static final String code = App.getContext().getString(R.string.key_code);
            public static final String more = App.getContext().getString(R.string.key_more);
            public static final String error = App.getContext().getString(R.string.key_error);
        }

        public static final class resultCode {
            /**
             * 200 is the HTTP OK status. As a compile-time constant it can serve as a switch case
             * label.
             */
            public static final int success = 200;
        }

        public static final class resultName {
            /**
             * The field names differ from the key text: achievements reads "items" and
             * achievementImage reads "imageLarge". Search by the quoted string when tracing a
             * response.
             */
            public static final String achievements = "items";
            public static final String achievementImage = "imageLarge";
            public static final String achievementDescriptionAfter = "descriptionAfter";
            public static final String achievementName = "name";
            public static final String actionPoints = "actionPoints";
        }
    }

    public static final class translation {
        public static final class common {
            /**
             * translation declares no api member, so api here resolves to C.api. Reading it
             * initializes C.api.keyName.
             */
            public static final String codeName = api.keyName.code;
            public static final String moreName = api.keyName.more;

            /**
             * A typed key is a type letter, a colon and the key name. If keyName.code were "code",
             * code would be "i:code", and more would likewise be "b:more".
             */
            public static final String code = typeIdentifier.intType + delimiter.type + codeName;
            public static final String more = typeIdentifier.booleanType + delimiter.type + moreName;

            /**
             * error carries no type prefix, unlike code and more.
             */
            public static final String error = api.keyName.error;
        }

        public static final class defaultValue {
            public static final String objectName = "main";
            /**
             * Both parts are literals, so object is the compile-time constant "#main".
             */
            public static final String object = delimiter.object + objectName;
            public static final String resultMap = "map";
            public static final String listName = App.getContext().getString(R.string.key_list);
            /**
             * listName comes from a resource, so list is built at runtime as "@" followed by that
             * name.
             */
            public static final String list = delimiter.list + listName;
            /**
             * resultList holds the same string as listName, so the two always compare equal.
             */
            public static final String resultList = listName;
        }

        public static final class regex {
            public static final String delimiterPattern = "(?=[" + delimiter.list + delimiter.object + "])"; // start with @ or #
        }

        public static final class typeIdentifier {
            /**
             * The type letters must stay distinct and must not contain the type delimiter ':', or
             * a typed key could not be split back into its type and name.
             */
            public static final String intType = "i";
            public static final String booleanType = "b";
            public static final String longType = "l";
            public static final String doubleType = "d";
        }

        public static final class delimiter {
            /**
             * Changing list or object also changes the split pattern in regex and the object and
             * list keys in defaultValue.
             */
            public static final String list = "@";
            public static final String object = "#";
            public static final String type = ":";
        }
    }

    /**
     * Keys are dotted by owner. Any two that share a Bundle must differ, or the second put
     * overwrites the first.
     */
    public static final class bundleKey {
        public static final class list {
            public static final String hasSeeMore = "list.hasSeeMore";
            public static final String currentPage = "list.currentPage";
            public static final String firstVisiblePosition = "list.firstVisiblePosition";
            public static final String fetched = "list.fetched";

            public static final String scopeType = "list.scopeType";
            public static final String scopeId = "list.scopeId";
            public static final String filters = "list.filters";
        }

        public static final class item {
            public static final String position = "item.position";
        }

        public static final class menu {
            public static final class sliding {
                public static final String menuActivated = "slidingMenu.menuActivated";
                public static final String contentFragment = "slidingMenu.contentFragment";
            }

            public static final class adapter {
                public static final String selected = "menuAdapter.selected";
                public static final String entryType = "menuAdapter.entryType";
                public static final String itemName = "menuAdapter.itemName";
                public static final String itemIcon = "menuAdapter.itemIcon";
                /**
                 * This key starts with the text of selected but is a different string, so the two
                 * do not collide.
                 */
                public static final String currentlySelectedPos = "menuAdapter.selected.pos";

                public static final class notification {
                    public static final String count = "menuAdapter.notification.count";
                }
            }
        }

        public static final class challengeClaim {
            public static final String isURLEntry = "challengeClaim.isURLEntry";
        }

        public static final class fragmentParent {
            public static final String currentlySelectedFragIdx = "fragment.parent.currentlySelectedFragIdx";
        }

        /**
         * These four keys have no owner prefix, so data and topic must not be reused for another
         * value in the same Bundle.
         */
        public static final String title = "activity.title";
        public static final String objectId = "activity.objectId";
        public static final String data = "data";
        public static final String topic = "topic";
    }

    public static final class button {
        /**
         * One ColorStateList object is built on first use and shared by every reader. Loading it
         * needs the Context, like the string resources.
         */
        public static final ColorStateList tint = App.getContext().getResources().getColorStateList(R.color.tint);
    }

    public static final class push {
        public static final class parse {
            public static final String logTag = "com.parse.push";

            public static final class extraKey {
                /**
                 * These are the Intent extra names under which Parse push delivers the channel and
                 * the JSON payload.
                 */
                public static final String channel = "com.parse.Channel";
                public static final String data = "com.parse.Data";
            }

            public static final class objectKey {
                public static final String user = "user";
                /**
                 * The field name bundleId holds the payload key "game_id". Search by that text
                 * when matching push data.
                 */
                public static final String bundleId = "game_id";
                public static final String userId = "user_id";
                public static final String masterId = "master_id";
            }

            /**
             * This is a shared mutable array read from resources, like the API projections.
             */
            public static final String[] projection = App.getContext().getResources().getStringArray(R.array.projection_parse_push);
        }
    }

    public static final class facebook {
        public static final class graph {
            public static final String id = "id";
            public static final String name = "name";
            /**
             * id and name are literals, but the email field name comes from a resource.
             */
            public static final String email = App.getContext().getString(R.string.fb_graph_email);
        }

        /**
         * This is a shared mutable array. Altering it changes the permission list for every later
         * request.
         */
        public static final String[] permissions = App.getContext().getResources().getStringArray(R.array.setting_fb_permissions);
    }

    public static final class claim {
        public static final class setting {
            public static final class service {
                public static final int maxIdleTime = 500;
            }

            /**
             * claimTimeout is six times maxIdleTime: 3000 against 500.
             */
            public static final int claimTimeout = 3000;
        }
    }

    public static final class optionsMenu {
        public static final boolean allowBookmarks = App.getContext().getResources().getBoolean(R.bool.setting_challengelist_allow_bookmarks);
        public static final boolean allowSharing = App.getContext().getResources().getBoolean(R.bool.setting_sharing_enabled);
        /**
         * exists is true when either option is on. For example, bookmarks off and sharing on gives
         * true, and both off gives false. allowTeamSearch plays no part in it.
         */
        public static final boolean exists = allowBookmarks || allowSharing;
        public static final boolean allowTeamSearch = App.getContext().getResources().getBoolean(R.bool.setting_teamlist_allow_search);
    }

    public static final class challengeType {
        /**
         * These values come from integer resources, so they are not compile-time constants and
         * cannot be used as switch case labels; compare them with ==. If two resources held the
         * same number, those two types could not be told apart.
         */
        public static final int normal = App.getContext().getResources().getInteger(R.integer.challenge_type_normal);
        public static final int quiz = App.getContext().getResources().getInteger(R.integer.challenge_type_quiz);
        public static final int prediction = App.getContext().getResources().getInteger(R.integer.challenge_type_prediction);
        public static final int noninteractive = App.getContext().getResources().getInteger(R.integer.challenge_type_noninteractive);
        public static final int video = App.getContext().getResources().getInteger(R.integer.challenge_type_video);
        public static final int api = App.getContext().getResources().getInteger(R.integer.challenge_type_api);
        public static final int qr = App.getContext().getResources().getInteger(R.integer.challenge_type_qr);
        public static final int code = App.getContext().getResources().getInteger(R.integer.challenge_type_code);
        public static final int key = App.getContext().getResources().getInteger(R.integer.challenge_type_key);
        public static final int quizrepeat = App.getContext().getResources().getInteger(R.integer.challenge_type_quiz_repeat);
        public static final int poll = App.getContext().getResources().getInteger(R.integer.challenge_type_poll);
        public static final int invitation = App.getContext().getResources().getInteger(R.integer.challenge_type_invitation);
        public static final int multifield = App.getContext().getResources().getInteger(R.integer.challenge_type_multifield);
        public static final int personalityQuiz = App.getContext().getResources().getInteger(R.integer.challenge_type_personality_quiz);
    }

    public static final class leaderboardFilterType {
        /**
         * These are lower-case literals. equals is case-sensitive, so "Daily" would not match.
         */
        public static final String daily = "daily";
        public static final String weekly = "weekly";
        public static final String monthly = "monthly";
        public static final String yearly = "yearly";
    }

    public static final class multifieldType {
        public static final class type {
            /**
             * These are upper-case literals. The field floaty holds "FLOAT", and a lower-case
             * "text" would not match TEXT under equals.
             */
            public static final String text = "TEXT";
            public static final String integer = "INTEGER";
            public static final String floaty = "FLOAT";
            public static final String option = "OPTION";
            public static final String calendar = "CALENDAR";
            public static final String duration = "DURATION";
        }

        public static final class hint {
            public static final String text = App.getContext().getString(R.string.txt_claimchallenge_multifielddesc_text);
            public static final String integer = App.getContext().getString(R.string.txt_claimchallenge_multifielddesc_number);
            /**
             * floaty reads the same number hint resource as integer, so both numeric kinds show
             * identical hint text.
             */
            public static final String floaty = App.getContext().getString(R.string.txt_claimchallenge_multifielddesc_number);
            public static final String option = App.getContext().getString(R.string.txt_claimchallenge_multifielddesc_option);
            public static final String calendar = App.getContext().getString(R.string.txt_claimchallenge_multifielddesc_date);
            public static final String duration = App.getContext().getString(R.string.txt_claimchallenge_multifielddesc_duration);
        }
    }

    public static final class extras {
        public static final class qr {
            // Extra activities for QR code scanning; none are registered
            public static final Class<? extends GTBaseActivity> qrChallengeExtraClass = null;
            /**
             * Both fields are null, so any caller must test for null before using either class.
             */
            public static final Class<? extends GTBaseActivity> qrProfileExtraClass = null;
        }
    }
}
