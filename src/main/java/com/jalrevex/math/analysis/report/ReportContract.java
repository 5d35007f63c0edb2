/*
 * Holds the string keys used to read and write report JSON, grouped by report section. In each
 * group one constant names the nested object for that section, such as DRAWER or RESULT, and the
 * rest name the fields inside it. HomeReport, DrawerReport, ResultReport and UserReport use these
 * constants for every key they read and write.
 */
package com.jalrevex.math.analysis.report;

/**
 * Each code appears only once across all groups, so sections and fields never clash when several
 * reports write into one JSON object; a new key needs a code that is not yet in use.
 */
public class ReportContract {
    //基础统计报表
    public interface BaseReports{
        String BASE = "110"; //基础统计报表
        String SEARCH = "120"; //搜索统计报表

        String USER_ID = "112"; //用户编号
        String OPERATOR = "11B"; //网络运营商名称
        String SUBSCRIBER_ID = "113";
        String DEVICE_ID = "114"; //手机的imei码
        String DEVICE_ID2 = "116";
        String VERSION_NAME = "117"; //版本名称
        String VERSION_CODE = "118"; //版本号
        String BRAND = "119"; //Android品牌
        String DATE = "111"; //日期
        String LATITUDE = "11D"; //客户端的纬度值
        String LONGITUDE = "11C"; //客户端的经度值
        String MAC = "115"; //客户端的mac地址
        String MODEL = "11A"; //手机型号

        String UPLOAD = "11E";

        //点击详细统计
        String DETAIL = "11F"; //详细统计

        /**
         * The interface is nested inside BaseReports, so callers reach the key as
         * BaseReports.ReportItems.TIME_LIST.
         */
        interface ReportItems {
            String TIME_LIST = "121"; //时间节点数据列表
        }
    }

    //首页统计
    public interface HomeReports{
        /**
         * Key of the nested object that HomeReport writes; the five click keys below are its
         * fields.
         */
        String HOME = "122";
        String BANNER_CLICKS = "123"; //首页 banner 访问次数
        String CAMERA_CLICKS = "124"; //点击相机模块的访问次数
        String COMPOSITION_CLICKS = "125"; //点击作文按钮的访问次数
        String FAVORITE_CLICKS = "126"; //首页-我的收藏的访问次数
        String HISTORY_CLICKS = "127"; //首页-浏览历史的访问次数
    }

    //首页左侧抽屉统计
    public interface DrawerReports{
        /**
         * DrawerReport stores its eleven counters in a nested object under this key.
         */
        String DRAWER = "128";

        String MESSAGE_CLICKS = "129"; //消息模块的访问次数
        String SHARE_CLICKS = "12A"; //分享模块的访问次数
        String FEEDBACK_CLICKS = "12B"; //意见模块的访问次数
        String SETTINGS_CLICKS = "12C"; //设置模块的访问次数
        String PUSH_SWITCHER_CLICKS = "12D"; //消息推送开关按钮的访问次数
        String CLEAR_CACHE_CLICKS = "12E"; //清除缓存按钮的访问次数
        String VERSION_CHECK_CLICKS = "12F"; //版本检测按钮的访问次数
        String SEARCH_GUIDE_CLICKS = "130"; //搜索引导按钮的访问次数
        String ABOUT_APP_CLICKS = "131"; //关于模块的访问次数
        String LOGIN_CLICKS = "132"; //登录按钮的访问次数
        String PROFILE_CLICKS = "133"; //用户未登录时，"点击头像登录"选项的访问次数
    }

    // 拍图搜题（相机）
    public interface CameraReports {
        String CAMERA = "134";
        String ENTRY_HOME_TIMES = "135"; // 从首页进入的次数
        String ENTRY_RESULT_TIMES = "136"; // 从题目结果页
        String ENTRY_DETAIL_TIMES = "137";
        String CAPTURE_CLICKS = "138";
        String CAPTURE_CLOSE_CLICKS = "139";
        String CAPTURE_GALLERY_CLICKS = "13A";
        String CROP_CLICKS = "13B";
        String CROP_CLOSE_CLICKS = "13C";
        String CROP_ROTATION_CLICKS = "13D";
    }

    // 搜索结果页
    public interface ResultReports {
        /**
         * ResultReport puts an object here that holds two arrays: RANKS entries keyed by list
         * position and ITEMS entries keyed by result id.
         */
        String RESULT = "13E";
        String RANKS = "13F";
        String ITEMS = "140";
        /**
         * Field keys of each object in the ITEMS array; ResultReport.ReportItem reads and writes
         * them.
         */
        interface Items {
            String ID = "141";
            String SUBJECT = "142";
            String SOURCE = "143"; // 记录题库来源
            String CLICKS = "144";
        }
        /**
         * Field keys of each object in the RANKS array; ResultReport falls back to the array index
         * when SEQUENCE is absent.
         */
        interface Ranks {
            String SEQUENCE = "145";
            String CLICKS = "146";
        }
    }

    // 作文学科
    public interface CompositionReports {
        /**
         * Besides RANKS and ITEMS, which have their own Items and Ranks field keys, this group
         * holds flat counter keys for each composition entry and filter button.
         */
        String COMPOSITION = "147"; // 作文
        String RANKS = "148"; // 记录作文被访问的排名情况。
        String ITEMS = "149";
        interface Items {
            String ID = "166"; // 文章id
            String TITLE = "167"; // title
            String WORDS = "168";
            String GRADE = "169";
            String SUBJECT = "16B"; // 关联学科
            String CLICKS = "16A";
        }
        interface Ranks {
            String SEQUENCE = "16C";
            String CLICKS = "16D";
        }
        // 作文学科入口下访问次数
        String TOPIC_ACCESS_TIMES = "14A"; // 作文-根据话题搜索-话题点击访问次数
        String TOPIC_ARTICLE_ACCESS_TIMES = "14B"; // 作文-根据话题搜索-话题下文章点击访问次数
        String HOT_RECOMMEND_EXPOSITION_ACCESS_TIMES = "14C"; // 作文-热门推荐-议拟叙类(分类图标)点击访问次数
        String HOT_RECOMMEND_ARGUMENTATION_ACCESS_TIMES = "14D"; // 作文-热门推荐-论述类(分类图标)点击访问次数
        /**
         * This key takes 14F while the next one takes 14E, and the STYLE keys below are out of
         * order too, so codes do not follow declaration order; look a code up by its constant
         * name.
         */
        String HOT_RECOMMEND_TOPIC_COMPOSITION_ACCESS_TIMES = "14F"; // 作文-热门推荐-临场类(分类图标)点击访问次数
        String HOT_RECOMMEND_NARRATION_ACCESS_TIMES = "14E"; // 作文-热门推荐-叙事类(分类图标)点击访问次数
        String HOT_RECOMMEND_POEM_AND_PROSE_ACCESS_TIMES = "150"; // 作文-热门推荐-诗歌散文(分类图标)点击访问次数
        String HOT_RECOMMEND_OTHERS_ACCESS_TIMES = "151"; // 作文-热门推荐-其他(按钮)点击访问次数

        // 作文学科首页下访问
        String HOME_INPUT_BOX_CLICKS = "152"; // 作文入口层层页-作文生成输入框的点击访问次数
        String SEARCH_INPUT_BOX_SEARCH_CLICKS = "153"; // 作文入口层层页-搜索输入框中搜索按钮的点击访问次数
        String SYS_IMS_SEARCH_CLICKS = "154"; // 作文入口层层页-蓝色搜索键盘按键的点击访问次数

        // 作文风格学科入口下访问次数
        String GRADE_UNLIMITED_ACCESS_TIMES = "155"; // 作文归类（学段）-不限-按钮点击访问次数
        String GRADE_PRIMARY_ACCESS_TIMES = "156"; // 作文归类（学段）-小学-按钮点击访问次数
        String GRADE_JUNIOR_ACCESS_TIMES = "157"; // 作文归类（学段）-初中-按钮点击访问次数
        String GRADE_SENIOR_ACCESS_TIMES = "158"; // 作文归类（学段）-高中-按钮点击访问次数

        String STYLE_UNLIMITED_ACCESS_TIMES = "159"; // 作文风格-不限-按钮点击访问次数
        String WORDS_UNLIMITED_ACCESS_TIMES = "160"; // 作文归类（字数）-不限-按钮点击访问次数

        String STYLE_TOPIC_COMPOSITION_ACCESS_TIMES = "15D"; // 作文风格-临场-按钮点击访问次数
        String STYLE_EXPOSITION_ACCESS_TIMES = "15A"; // 作文风格-议拟叙-按钮点击访问次数
        String STYLE_NARRATION_ACCESS_TIMES = "15C"; // 作文风格-叙事-按钮点击访问次数
        String STYLE_ARGUMENT_ACCESS_TIMES = "15B"; // 作文风格-论述-按钮点击访问次数
        String STYLE_POEM_AND_PROSE_ACCESS_TIMES = "15E"; // 作文风格-诗歌散文-按钮点击访问次数
        String STYLE_OTHER_ACCESS_TIMES = "15F"; // 作文风格-其他-按钮点击访问次数

        String WORDS_WITHIN_400_ACCESS_TIMES = "161"; // 作文归类（字数）-400字以内-按钮点击访问次数
        String WORDS_BETWEEN_400_AND_600_ACCESS_TIMES = "162"; // 作文归类（字数）-400字到600字-按钮点击访问次数
        String WORDS_BETWEEN_600_AND_800_ACCESS_TIMES = "163"; // 作文归类（字数）-600字到800字-按钮点击访问次数
        String WORDS_BETWEEN_800_AND_1000_ACCESS_TIMES = "164"; // 作文归类（字数）-800字到1000字-按钮点击访问次数
        String WORDS_ABOVE_1000_ACCESS_TIMES = "165"; // 作文归类（字数）-1000字以上-按钮点击访问次数
    }

    public interface DetailReports {
        /**
         * This is not the same code as BaseReports.DETAIL, so DETAIL must be qualified by its
         * group.
         */
        String DETAIL = "16E";
        String TEXT_CLICKS = "170"; // 对应各个学科各个题库的浏览次数
        /**
         * It shares its name with DrawerReports.SHARE_CLICKS but has a different code, so always
         * qualify these constants with their group.
         */
        String SHARE_CLICKS = "171";
        String FAVORITE_CLICKS = "172";
        String MATH_ACCESS_TIMES = "173";
        String PHYSICS_ACCESS_TIMES = "174";
        String CHEMISTRY_ACCESS_TIMES = "175";
        String BIOLOGY_ACCESS_TIMES = "176";
        String GEOGRAPHY_ACCESS_TIMES = "177";
        String COMPOSITION_ACCESS_TIMES = "178";
        String ENGLISH_ACCESS_TIMES = "179";
        String POLITICS_ACCESS_TIMES = "17A";
        String HISTORY_ACCESS_TIMES = "17B";
        String CHINESE_ACCESS_TIMES = "17C";
        String CAMERA_CLICKS = "16F";
    }

    public interface UserReports {
        /**
         * UserReport writes its eight counters in a nested object under this key.
         */
        String USER = "17D";
        String VERIFY_CODE_GET_CLICKS = "17E"; // 验证码获取按钮
        String VERIFY_CODE_CHECK_CLICKS = "17F"; // 获取验证码后的验证按钮
        String NICK_NAME_CLICKS = "180"; // 昵称设置按钮
        String SCHOOL_CLICKS = "181"; // 学校设置按钮
        String GRADE_CLICKS = "182"; // 年级设置按钮
        String GENDER_CLICKS = "183"; // 性别设置按钮
        String MOBILE_CHANGE_CLICKS = "184"; // 手机号换绑按钮
        String LOGOUT_CLICKS = "185"; // 登出按钮
    }
}
